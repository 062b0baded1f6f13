/*
 * Checks that UidCounterTracker.readCounterDelta reports how much the app uid's received and sent
 * byte counters grew since the previous call. The counters are set through ShadowUidTrafficStats.
 */
package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UidCounterTrackerTest {
  private final Context context = TestSupport.app();

  private void setCounters(long received, long sent) {
    int uid = context.getApplicationInfo().uid;
    ShadowUidTrafficStats.setUidRxBytes(uid, received);
    ShadowUidTrafficStats.setUidTxBytes(uid, sent);
  }

  // The two deltas, smaller first.
  private int[] delta() {
    DeviceState state = UidCounterTracker.readCounterDelta(context);
    int[] both = {state.getFirstCounterDelta(), state.getSecondCounterDelta()};
    Arrays.sort(both);
    return both;
  }

  @Test
  public void readCounterDeltaGivesTheGrowthSinceTheLastCall() {
    // Counters that were never set read as unsupported, so there is no delta.
    assertNull(UidCounterTracker.readCounterDelta(context));

    setCounters(1000, 2000);
    // The first valid reading only sets the baseline.
    assertNull(UidCounterTracker.readCounterDelta(context));
    setCounters(1500, 2600);
    // The deltas are 1500 - 1000 = 500 and 2600 - 2000 = 600.
    assertArrayEquals(new int[] {500, 600}, delta());

    // A counter that went back gives nothing, and becomes the new baseline.
    setCounters(100, 2700);
    assertNull(UidCounterTracker.readCounterDelta(context));
    setCounters(150, 2730);
    // From the new baseline of 100 and 2700, the deltas are 150 - 100 = 50 and 2730 - 2700 = 30.
    assertArrayEquals(new int[] {30, 50}, delta());
  }
}
