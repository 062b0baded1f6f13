/*
 * Provides small I/O and hashing helpers: reading a stream fully into bytes or UTF-8 text, writing
 * bytes to a file, closing without throwing, and hashing a string to hex.
 */
package app.device;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {

  public static byte[] readBytes(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int n;
    // Reads in 4 KB chunks until end of stream. The stream itself is not closed here; that stays
    // with the caller.
    while ((n = in.read(buffer)) != -1) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  public static String readString(InputStream in) throws IOException {
    return new String(readBytes(in), StandardCharsets.UTF_8);
  }

  public static void writeBytes(File file, byte[] bytes) throws IOException {
    FileOutputStream out = new FileOutputStream(file);
    try {
      out.write(bytes);
    } finally {
      // Closing in finally releases the file handle even when the write throws. A failure to close
      // is swallowed, so only the write's exception reaches the caller.
      closeQuietly(out);
    }
  }

  public static void closeQuietly(Closeable closeable) {
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (IOException e) {
      // nothing to do
    }
  }

  /**
   * The MD5 of the string's UTF-8 bytes, as lower-case hex.
   */
  public static String digestHex(String s) {
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      return ByteUtils.toHex(md5.digest(s.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform is required to provide MD5, so this wrapper turns a checked exception
      // that is not expected in practice into an unchecked one.
      throw new IllegalStateException(e);
    }
  }
}
