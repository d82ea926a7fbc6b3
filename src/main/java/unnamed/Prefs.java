package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/** Les réglages de la veille, dans le fichier « veille » que lisent aussi les récepteurs. */
public final class Prefs {
  public final SharedPreferences preferences;

  public Prefs(Context context) {
    preferences =
        context.getApplicationContext().getSharedPreferences("veille", Context.MODE_PRIVATE);
  }
}
