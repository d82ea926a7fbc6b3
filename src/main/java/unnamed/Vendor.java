package unnamed;

/** Un constructeur reconnu par son identifiant d'entreprise Bluetooth SIG. */
public final class Vendor {
  public enum Kind { CAMERA_GLASSES, META_DEVICE, CAMERA_HEADSET }

  public final int companyId;
  public final String name;
  public final Kind kind;

  public Vendor(int companyId, String name, Kind kind) {
    this.companyId = companyId;
    this.name = name;
    this.kind = kind;
  }
}
