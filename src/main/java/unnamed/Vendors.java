/*
 * Lists the seven recognised vendors with their Bluetooth company id and kind, and indexes them by
 * company id in a static block that runs once when the class loads.
 */
package unnamed;

import android.util.SparseArray;

import java.util.Arrays;
import java.util.List;

public final class Vendors {
  private Vendors() {}

  public static final List<Vendor> all = Arrays.asList(
      new Vendor(0x0D53, "Luxottica (Ray-Ban, Oakley)", Vendor.Kind.CAMERA_GLASSES),
      new Vendor(0x03C2, "Snap (Spectacles)", Vendor.Kind.CAMERA_GLASSES),
      new Vendor(0x060C, "Vuzix", Vendor.Kind.CAMERA_GLASSES),
      new Vendor(0x01AB, "Meta Platforms", Vendor.Kind.META_DEVICE),
      new Vendor(0x058E, "Meta Platforms Technologies", Vendor.Kind.META_DEVICE),
      new Vendor(0x02ED, "HTC", Vendor.Kind.CAMERA_HEADSET),
      new Vendor(0x055D, "Valve", Vendor.Kind.CAMERA_HEADSET));

  public static final SparseArray<Vendor> byCompanyId = new SparseArray<>();

  static {
    for (Vendor vendor : all) {
      // A later entry with a repeated id would replace the earlier one in the index; the seven ids
      // here all differ.
      byCompanyId.put(vendor.companyId, vendor);
    }
  }
}
