/*
 * Reads an id from a file on external storage. resolveIdFile first requires a permission and a
 * particular storage state, then builds a path under the canonical external storage directory.
 * readFromFile loads the file's text, and extractId returns the first capture group of the
 * pattern's first match. Every failure along the way yields null rather than an exception.
 */
package app.device;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StorageIdProvider extends IdProvider {

  private static short[] encoded = new short[] { 7012, 7013, 7029, 7032, 7029, 6931, 6927, 6937, 7018, 7023, 6925, 7020, 6938, 6936, 8409, 8408, 8392, 8389, 8392, 9583, 9568, 9578, 9596, 9569, 9575, 9578, 9504, 9598, 9579, 9596, 9571, 9575, 9597, 9597, 9575, 9569, 9568, 9504, 9561, 9564, 9543, 9562, 9547, 9553, 9547, 9558, 9562, 9547, 9564, 9536, 9551, 9538, 9553, 9565, 9562, 9537, 9564, 9551, 9545, 9547, 1381, 1383, 1405, 1382, 1404, 1389, 1388, 2466, 2521, 2520, 2527, 2549, 2559, 2552, 2537, 2529, 2511, 2531, 2530, 2538, 2533, 2539, 2467, 2507, 2528, 2531, 2542, 2541, 2528, 2467, 2509, 2528, 2554, 2533, 2530, 2494, 2466, 2548, 2529, 2528, 6129, 6128, 6112, 6125, 6112, 5708, 5699, 5705, 5727, 5698, 5700, 5705, 5635, 5725, 5704, 5727, 5696, 5700, 5726, 5726, 5700, 5698, 5699, 5635, 5754, 5759, 5732, 5753, 5736, 5746, 5736, 5749, 5753, 5736, 5759, 5731, 5740, 5729, 5746, 5758, 5753, 5730, 5759, 5740, 5738, 5736, };
  private static String sourceLabel = decode(100, 105, 6020);
  private static String storagePath = decode(105, 146, 5677);
  /**
   * extractId relies on this pattern having at least one capturing group, since it returns
   * group(1).
   */
  private static final Pattern idPattern = Pattern.compile(decode(0, 14, 6961));
  private Context context;

  public StorageIdProvider(Context context) {
    super(decode(14, 19, 8364));
    this.context = context;
  }

  @Override
  public String getId() {
    return this.readFromFile();
  }

  private String readFromFile() {
    final File idFile = this.resolveIdFile();
    if (idFile == null || !idFile.exists()) {
      return null;
    }
    try {
      // The inner finally closes the stream even when reading or matching throws. The outer catch
      // then prints the error and returns null.
      final FileInputStream fis = new FileInputStream(idFile);
      try {
        final String data = StringUtils.readString(fis);
        return this.extractId(data);
      } finally {
        StringUtils.closeQuietly(fis);
      }
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  private String extractId(String data) {
    if (data == null) {
      return null;
    }

    final Matcher matcher = idPattern.matcher(data);
    // find looks for the first match anywhere in the text, so other content in the file is
    // ignored.
    return matcher.find() ? matcher.group(1) : null;
  }

  private File resolveIdFile() {
    // If either the permission check or the storage-state check fails, this returns null, which
    // readFromFile treats as no file.
    if (!DeviceInfo.hasPermission(this.context, decode(19, 60, 9486))) {
      return null;
    }
    final String extStorageState = Environment.getExternalStorageState();
    if (!extStorageState.equals(decode(60, 67, 1288))) {
      return null;
    }
    final File extStorage = Environment.getExternalStorageDirectory();
    try {
      // getCanonicalPath can throw IOException; that case also returns null.
      final String extDir = extStorage.getCanonicalPath();
      return new File(extDir, decode(67, 100, 2444));
    } catch (Exception e) {
      return null;
    }
  }

  private static String decode(int a, int b, int c) {
    final char[] chars = new char[b - a];
    for (int i = 0; i < b - a; i++) {
      chars[i] = (char) (StorageIdProvider.encoded[a + i] ^ c);
    }
    return new String(chars);
  }
}
