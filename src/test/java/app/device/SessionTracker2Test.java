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
public class SessionTracker2Test {
  private final Context context = TestSupport.app();

  @Test
  public void countsSurviveSaveAndANewTracker() {
    SessionTracker2 tracker = new SessionTracker2(context);
    assertTrue(tracker.hasNoLastSession());
    tracker.markStart();
    tracker.markEnd();
    tracker.recordSession();
    tracker.recordEvent();
    tracker.recordEvent();
    tracker.save();

    SessionTracker2 reloaded = new SessionTracker2(context);
    assertEquals(1, reloaded.sessionCount);
    assertEquals(2, reloaded.eventCount);
    assertFalse(reloaded.hasNoLastSession());
    SessionSnapshot snapshot = SessionTracker2.loadSnapshot(context);
    assertEquals(1, snapshot.getSessionCount());
    assertEquals(2, snapshot.getEventCount());
    assertEquals(tracker.getDuration(), snapshot.getSessionDuration());
  }

  @Test
  public void durationIsClampedToOneHour() throws Exception {
    SessionTracker2 tracker = new SessionTracker2(context);
    // markStart and markEnd read the real clock: a request of 90 minutes is set directly.
    Field duration = SessionTracker2.class.getDeclaredField("sessionDuration");
    duration.setAccessible(true);
    duration.setInt(tracker, 5400000);
    assertEquals(3600000, tracker.getDuration());
    tracker.save();
    assertEquals(5400000, SessionTracker2.loadSnapshot(context).getSessionDuration());
    assertEquals(3600000, new SessionTracker2(context).getDuration());
  }

  @Test
  public void firstCheckTimeIsKeptOnceSaved() throws Exception {
    SessionTracker2 tracker = new SessionTracker2(context);
    assertTrue(tracker.isCheckTimeUnset());
    tracker.saveCheckTime();
    long saved = new SessionTracker2(context).getCheckTime();
    Thread.sleep(5);
    SessionTracker2 later = new SessionTracker2(context);
    assertFalse(later.isCheckTimeUnset());
    assertEquals(saved, later.getCheckTime());
    assertTrue(System.currentTimeMillis() > saved);
  }
}
