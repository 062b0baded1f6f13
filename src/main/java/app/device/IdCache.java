/*
 * Keeps one in-memory IdInfo of named IdEntry records and accepts an update only when its checksum
 * and each entry's signature verify. A valid update is then merged into the cached record. The
 * checksum is a lowercase hex digest over the entries in key order, followed by the history. Each
 * signature is derived from the entry's timestamp. load and save move the record between memory
 * and a file in the app's private files directory, using Deserializer and Serializer. update and
 * get share the cached field under the object's lock.
 */
package app.device;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class IdCache {
  private static short[] encoded = {4149, 4135, 4137, 4213, 8178, 8117, 8113, 8108, 8110, 8117, 8114, 8104, 516, 579, 583, 602, 600, 579, 580, 606, 5038, 5097, 5101, 5104, 5106, 5097, 5102, 5108, 461, 394, 398, 403, 401, 394, 397, 407, };
  private static String cacheTag = decode(28, 36, 483);
  /**
   * signEntry XORs the timestamp against the first four bytes of this key.
   */
  private static final byte signingKey[] = decode(0, 4, 4165).getBytes();
  private Context context;
  /**
   * Stays null until load succeeds or the first valid update arrives.
   */
  private IdInfo cached;

  public IdCache(Context context) {
    this.cached = null;
    this.context = context;
  }

  public String computeDigest(IdInfo idInfo) {
    // Copying into a TreeMap fixes the iteration order by key. The same entries therefore produce
    // the same digest whatever the order of the source map.
    final TreeMap<String, IdEntry> sortedEntries = new TreeMap<String, IdEntry>(idInfo.getEntries());
    final StringBuilder digestInput = new StringBuilder();
    for (Map.Entry<String, IdEntry> entry : sortedEntries.entrySet()) {
      digestInput.append(entry.getKey());
      digestInput.append(entry.getValue().getIdentity());
      digestInput.append(entry.getValue().getTimestamp());
      digestInput.append(entry.getValue().getSignature());
    }
    digestInput.append(idInfo.history);
    return StringUtils.digestHex(digestInput.toString()).toLowerCase(Locale.US);
  }

  private boolean isValid(IdInfo idInfo) {
    // The whole-record checksum is checked first, then each entry's signature; any mismatch
    // rejects the update.
    if (!idInfo.getChecksum().equals(this.computeDigest(idInfo))) {
      return false;
    }
    for (IdEntry idEntry : idInfo.getEntries().values()) {
      final byte[] mac = ByteUtils.toBytes(idEntry.getSignature());
      final byte[] expectedMac = this.signEntry(idEntry);
      // Compares the decoded signature with the recomputed bytes one at a time and returns false
      // at the first difference.
      for (int i = 0; i < expectedMac.length; ++i) {
        if (mac[i] != expectedMac[i]) {
          return false;
        }
      }
    }
    return true;
  }

  public byte[] signEntry(IdEntry entry) {
    // The timestamp is laid out little-endian, so the low-order bytes come first. The result keeps
    // the first four of them, the low 32 bits, each XORed with the key. For example, a timestamp
    // of 1 gives bytes 01 00 00 00 before the XOR.
    final ByteBuffer timeStamp = ByteBuffer.allocate(8);
    timeStamp.order(ByteOrder.LITTLE_ENDIAN);
    timeStamp.putLong(entry.getTimestamp());
    final byte[] timeStampBytes = timeStamp.array();
    final byte[] result = new byte[timeStampBytes.length / 2];
    for (int i = 0; i < result.length; ++i) {
      result[i] = (byte) (timeStampBytes[i] ^ signingKey[i]);
    }
    return result;
  }

  // Validates the update and merges it into the cached ids.
  public void update(IdInfo update) {
    if (update == null) {
      return;
    }
    // Validation runs outside the lock; only the replacement or merge of the cached record is
    // synchronized.
    if (!this.isValid(update)) {
      return;
    }
    synchronized (this) {
      this.cached = (this.cached == null) ? update : this.merge(this.cached, update);
    }
  }

  private IdInfo merge(IdInfo cache, IdInfo update) {
    if (update == null) {
      return cache;
    }
    // Update entries that have an identity are put under their key, and entries without one remove
    // that key. Afterwards the history is taken from the update and the checksum is recomputed
    // over the merged result.
    final Map<String, IdEntry> resultMap = cache.getEntries();

    for (Map.Entry<String, IdEntry> newIdEntry : update.getEntries().entrySet()) {
      if (newIdEntry.getValue().hasIdentity()) {
        resultMap.put(newIdEntry.getKey(), newIdEntry.getValue());
      } else {
        resultMap.remove(newIdEntry.getKey());
      }
    }
    cache.setHistory(update.getHistory());
    cache.setChecksum(this.computeDigest(cache));
    return cache;
  }

  public IdInfo get() {
    synchronized (this) {
      return this.cached;
    }
  }

  public void load() {
    final String fileName = decode(4, 12, 8156);
    // A missing file is not an error, and the cache stays as it was. A failed read leaves data
    // null, and a failed parse is printed; either way the previous cached value is kept.
    if (!new File(this.context.getFilesDir(), fileName).exists()) {
      return;
    }
    FileInputStream fis = null;
    byte[] data = null;
    try {
      fis = this.context.openFileInput(fileName);
      data = StringUtils.readBytes(fis);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      StringUtils.closeQuietly(fis);
    }
    if (data != null) {
      try {
        IdInfo idInfo = new IdInfo();
        new Deserializer().deserialize(idInfo, data);
        this.cached = idInfo;
      } catch (Exception e2) {
        e2.printStackTrace();
      }
    }
  }

  public void save() {
    // Nothing is written when no record is cached. Serialization or write errors are printed and
    // not thrown.
    if (cached == null) {
      return;
    }
    try {
      final byte[] serialized = new Serializer().serialize(this.cached);
      final String fileName = decode(12, 20, 554);
      StringUtils.writeBytes(new File(this.context.getFilesDir(), fileName), serialized);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public boolean delete() {
    // Returns the result of File.delete, and the in-memory cache is left unchanged.
    return new File(this.context.getFilesDir(), decode(20, 28, 4992)).delete();
  }

  private static String decode(int a, int b, int c) {
    final char[] chars = new char[b - a];
    for (int i = 0; i < b - a; i++) {
      chars[i] = (char) (IdCache.encoded[a + i] ^ c);
    }
    return new String(chars);
  }
}
