/*
 * Checks that RequestStats keeps its counts, last-success mark, request duration and first check
 * time across save, read back by a new instance or by loadSnapshot.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestStatsTest {
  private final Context context = TestSupport.app();

  @Test
  public void countsSurviveSaveAndANewTracker() {
    RequestStats tracker = new RequestStats(context);
    assertTrue(tracker.hasNoLastSuccess());
    tracker.markStart();
    tracker.markEnd();
    tracker.recordSuccess();
    tracker.recordFailure();
    tracker.recordFailure();
    tracker.save();

    RequestStats reloaded = new RequestStats(context);
    assertEquals(1, reloaded.successCount);
    assertEquals(2, reloaded.failureCount);
    assertFalse(reloaded.hasNoLastSuccess());
    RequestStatsSnapshot snapshot = RequestStats.loadSnapshot(context);
    assertEquals(1, snapshot.getSuccessCount());
    assertEquals(2, snapshot.getFailureCount());
    // Both sides match because a request timed between two adjacent calls is far below the
    // one-hour clamp.
    assertEquals(tracker.getDuration(), snapshot.getRequestDuration());
  }

  @Test
  public void durationIsClampedToOneHour() throws Exception {
    RequestStats tracker = new RequestStats(context);
    // markStart and markEnd read the real clock: a request of 90 minutes is set directly.
    Field duration = RequestStats.class.getDeclaredField("requestDuration");
    duration.setAccessible(true);
    // 5400000 ms is 90 minutes. getDuration reports 3600000 while the saved value stays 5400000,
    // so the clamp applies when the value is read, not when it is stored.
    duration.setInt(tracker, 5400000);
    assertEquals(3600000, tracker.getDuration());
    tracker.save();
    assertEquals(5400000, RequestStats.loadSnapshot(context).getRequestDuration());
    assertEquals(3600000, new RequestStats(context).getDuration());
  }

  @Test
  public void firstCheckTimeIsKeptOnceSaved() throws Exception {
    RequestStats tracker = new RequestStats(context);
    assertTrue(tracker.isCheckTimeUnset());
    tracker.saveCheckTime();
    long saved = new RequestStats(context).getCheckTime();
    // After the pause, a new instance that stamped the check time again would give a value above
    // saved, and the next assertion would catch it.
    Thread.sleep(5);
    RequestStats later = new RequestStats(context);
    assertFalse(later.isCheckTimeUnset());
    assertEquals(saved, later.getCheckTime());
    assertTrue(System.currentTimeMillis() > saved);
  }
}
