package unnamed;

/** Le lien entre le service et l'écran affiché, s'il y en a un. */
public final class UiBridge {
  private UiBridge() {}

  public interface Listener {
    void onStatus(String status);

    void onSightings(String json);
  }

  /** The screen while it is shown; the running service's refresh. */
  public static Listener listener;
  public static Runnable serviceCallback;

  public static void sendStatus(String status) {
    if (listener != null) {
      listener.onStatus(status);
    }
  }

  public static void sendSightings(String json) {
    if (listener != null) {
      listener.onSightings(json);
    }
  }
}
