/*
 * Supplies the TelephonyManager device id as this provider's id, but only when
 * DeviceInfo.hasPermission grants the decoded permission.
 */
package app.device;

import android.content.Context;
import android.telephony.TelephonyManager;

public class TelephonyIdProvider extends IdProvider {

  private static short[] encoded = new short[] { 1930, 1934, 1926, 1930, 9399, 9391, 9384, 9385, 9378, 4052, 4059, 4049, 4039, 4058, 4060, 4049, 3995, 4037, 4048, 4039, 4056, 4060, 4038, 4038, 4060, 4058, 4059, 3995, 4071, 4080, 4084, 4081, 4074, 4069, 4093, 4090, 4091, 4080, 4074, 4070, 4065, 4084, 4065, 4080, 2667, 2671, 2663, 2667, };
  private static String sourceName = decode(44, 48, 2562);
  private Context context;

  public TelephonyIdProvider(Context context) {
    super(decode(0, 4, 2019));
    this.context = context;
  }

  @Override
  public String getId() {
    TelephonyManager telMan = (TelephonyManager) context.getSystemService(decode(4, 9, 9415));
    String imei = null;
    try {
      // Without the permission the lookup is skipped and null is returned. Any exception,
      // including one from a null service, is swallowed with the same null result.
      if (DeviceInfo.hasPermission(context, decode(9, 44, 4021))) {
        imei = telMan.getDeviceId();
      }
    } catch (Exception e) {

    }

    return imei;
  }

  private static String decode(int a, int b, int c) {
    final char[] chars = new char[b - a];
    for (int i = 0; i < b - a; i++) {
      chars[i] = (char) (TelephonyIdProvider.encoded[a + i] ^ c);
    }
    return new String(chars);
  }
}
