/*
 * Supplies the device serial from DeviceInfo.getSerial as this provider's id, passing a decoded
 * label to the IdProvider constructor.
 */
package app.device;

import android.content.Context;

public class SerialIdProvider extends IdProvider {

  private static short[] encoded = new short[] { 6585, 6581, 6583, 8926, 8914, 8912, };
  private static String sourceName = decode(3, 6, 8883);
  private Context context;

  public SerialIdProvider(Context context) {
    super(decode(0, 3, 6612));
    this.context = context;
  }

  @Override
  public String getId() {
    String serial = null;
    // Any exception is swallowed. Callers get null both when no serial is available and when the
    // lookup fails.
    try {
      serial = DeviceInfo.getSerial(this.context);
    } catch (Exception e) {

    }
    return serial;
  }

  private static String decode(int a, int b, int c) {
    final char[] chars = new char[b - a];
    for (int i = 0; i < b - a; i++) {
      chars[i] = (char) (SerialIdProvider.encoded[a + i] ^ c);
    }
    return new String(chars);
  }
}
