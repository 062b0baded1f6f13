// Stand-in of the device's per-uid traffic counters: a Robolectric shadow of TrafficStats whose
// per-uid received and sent byte counts a test sets. Counters not set read as unsupported (-1).
package app.device;

import android.net.TrafficStats;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowTrafficStats;

@Implements(TrafficStats.class)
public class ShadowUidTrafficStats extends ShadowTrafficStats {
  private static final Map<Integer, Long> rxBytes = new HashMap<Integer, Long>();
  private static final Map<Integer, Long> txBytes = new HashMap<Integer, Long>();

  public static void setUidRxBytes(int uid, long bytes) {
    rxBytes.put(uid, bytes);
  }

  public static void setUidTxBytes(int uid, long bytes) {
    txBytes.put(uid, bytes);
  }

  @Implementation
  protected static long getUidRxBytes(int uid) {
    // Any uid reads its set value here, unlike recent Android, where a uid other than the caller's
    // reads as UNSUPPORTED.
    return rxBytes.getOrDefault(uid, (long) TrafficStats.UNSUPPORTED);
  }

  @Implementation
  protected static long getUidTxBytes(int uid) {
    return txBytes.getOrDefault(uid, (long) TrafficStats.UNSUPPORTED);
  }

  @Resetter
  public static void clearCounters() {
    rxBytes.clear();
    txBytes.clear();
  }
}
