/*
 * Converts between byte arrays and hex text with two characters per byte, in both directions.
 */
package app.device;

public class ByteUtils {
  private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

  /**
   * Hex text, two digits a byte, to bytes.
   */
  public static byte[] toBytes(String hex) {
    // An odd-length input silently drops its last character, and a pair that is not hex makes
    // Integer.parseInt throw NumberFormatException; for example, "0aff" gives {10, -1}.
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    return bytes;
  }

  /**
   * Bytes to lower-case hex text, two digits a byte.
   */
  public static String toHex(byte[] bytes) {
    char[] chars = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      // The mask removes the sign bits that >> copies in for negative bytes, so -1 (0xff) gives
      // index 15 twice and "ff".
      chars[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
      chars[2 * i + 1] = HEX_DIGITS[bytes[i] & 0x0f];
    }
    return new String(chars);
  }
}
