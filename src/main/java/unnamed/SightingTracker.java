/*
 * Holds current sightings in a SparseArray. snapshot copies them into a new list in ascending key
 * order, and clock can be replaced by a fixed time source, as the tests do.
 */
package unnamed;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function0;

/** Les entrevues en cours, une par constructeur. */
public final class SightingTracker {
  public final SparseArray<Sighting> sightings = new SparseArray<>();
  public int nextId = 1;
  public Function0<Long> clock = System::currentTimeMillis;

  public List<Sighting> snapshot() {
    List<Sighting> list = new ArrayList<>(sightings.size());
    for (int i = 0; i < sightings.size(); i++) {
      list.add(sightings.valueAt(i));
    }
    return list;
  }
}
