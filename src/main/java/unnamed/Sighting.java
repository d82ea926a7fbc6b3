/*
 * Holds one sighting of a vendor. The id, company id and first-seen time are fixed; the last-seen
 * time and signal strengths change as the vendor is seen again, and addresses collect every
 * address seen so far. toJson gives the form that History stores and matches on id and firstSeen.
 */
package unnamed;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Une entrevue : un constructeur vu, sous une ou plusieurs adresses. */
public final class Sighting {
  public final int id;
  public final int companyId;
  public final long firstSeen;
  public long lastSeen;
  public int lastRssi;
  public int maxRssi;
  /**
   * Insertion-ordered set: an address seen twice is kept once, in the order it was first seen.
   */
  public final Set<String> addresses = new LinkedHashSet<>();
  public boolean alerted;

  public Sighting(int id, int companyId, long firstSeen, long lastSeen, int lastRssi, int maxRssi) {
    this.id = id;
    this.companyId = companyId;
    this.firstSeen = firstSeen;
    this.lastSeen = lastSeen;
    this.lastRssi = lastRssi;
    this.maxRssi = maxRssi;
  }

  public JSONObject toJson() {
    try {
      return new JSONObject()
          .put("id", id)
          .put("companyId", companyId)
          .put("firstSeen", firstSeen)
          .put("lastSeen", lastSeen)
          .put("lastRssi", lastRssi)
          .put("maxRssi", maxRssi)
          .put("addresses", new JSONArray(addresses))
          .put("alerted", alerted);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }
}
