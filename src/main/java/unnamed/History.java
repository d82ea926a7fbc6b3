/*
 * Keeps the sighting history as one JSON array in a file under the app's files directory. save
 * reads the whole array through load, replaces the entry with the same id and first-seen time or
 * appends a new one, then rewrites the file.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** L'historique des entrevues, un tableau JSON dans un fichier de l'app. */
public final class History {
  private final File file;

  public History(Context context) {
    file = new File(context.getFilesDir(), "historique.json");
  }

  public JSONArray load() {
    try {
      return new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    } catch (IOException | JSONException e) {
      return new JSONArray();
    }
  }

  /** Adds a sighting, or updates its entry (same id and first sighting). */
  public void save(JSONObject sighting) {
    JSONArray entries = load();
    int index = 0;
    while (index < entries.length()) {
      JSONObject entry = entries.optJSONObject(index);
      if (entry != null && entry.optInt("id") == sighting.optInt("id")
          && entry.optLong("firstSeen") == sighting.optLong("firstSeen")) {
        break;
      }
      // If nothing matches, index ends at the array length and put appends: with three unmatched
      // entries, the sighting goes to index 3.
      index++;
    }
    try {
      entries.put(index, sighting);
      Files.write(file.toPath(), entries.toString().getBytes(StandardCharsets.UTF_8));
    } catch (IOException | JSONException ignored) {
    }
  }
}
