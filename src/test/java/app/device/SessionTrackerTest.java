/*
 * Drives SessionTracker with the continuation interval cut to 300 ms. A restart within the
 * interval continues the session, and a restart after it reports the ended session to a loopback
 * ReportServerStandIn through ReportQueue. The reports must carry the saved timings and, from the
 * second report on, the growth of the uid traffic counters set through ShadowUidTrafficStats.
 * startServer and stopServer swap the static endpoints and interval and then restore them.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.ReportEndpoints;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTrackerTest {
  /**
   * The value is in milliseconds and is short so that tests can wait past it; startServer assigns
   * it to kContinueSessionMillis.
   */
  private static final long INTERVAL = 300;

  private final Context context = TestSupport.app();
  private final long defaultInterval = AnalyticsConfig.kContinueSessionMillis;
  private final String[] defaultEndpoints = ReportEndpoints.urls;
  private final SessionTracker tracker = new SessionTracker();
  private ReportServerStandIn server;

  @Before
  public void startServer() throws Exception {
    server = new ReportServerStandIn(Collections.singletonMap("uid", "u-1"));
    ReportEndpoints.urls = new String[] {server.getUrl()};
    AnalyticsConfig.kContinueSessionMillis = INTERVAL;
  }

  @After
  public void stopServer() {
    server.stop();
    ReportEndpoints.urls = defaultEndpoints;
    AnalyticsConfig.kContinueSessionMillis = defaultInterval;
  }

  private void setCounters(long bytes) {
    int uid = context.getApplicationInfo().uid;
    ShadowUidTrafficStats.setUidRxBytes(uid, bytes);
    ShadowUidTrafficStats.setUidTxBytes(uid, bytes);
  }

  private List<SessionInfo> startAfterTheIntervalAndWait() throws Exception {
    // Waiting 50 ms past the interval makes startSession begin a new session. enqueue(null).get()
    // then waits for the queue before the server's list is read.
    Thread.sleep(INTERVAL + 50);
    tracker.startSession(context);
    ReportQueue.getInstance(context).enqueue(null).get();
    return server.getReceived();
  }

  @Test
  public void anEndedSessionIsReportedWhenTheNextOneStarts() throws Exception {
    TestSupport.setAppKey("key-1");
    TimingRecorder recorder = new TimingRecorder();
    tracker.startSession(context);
    recorder.startTiming("home");
    Thread.sleep(20);
    recorder.stopTiming("home");
    recorder.saveTimings(context);
    tracker.endSession(context);
    // Within the interval: the same session goes on.
    tracker.startSession(context);
    Thread.sleep(60);
    tracker.endSession(context);
    // 1000 is the first valid reading, so the first report has no device state. Raising the
    // counters to 1500 makes the second report carry 1500 - 1000 = 500.
    setCounters(1000);

    List<SessionInfo> received = startAfterTheIntervalAndWait();
    assertEquals(1, received.size());
    SessionInfo first = received.get(0);
    // The 20 ms timed before the first end and the 60 ms after the restart within the interval add
    // up to at least 80 ms in one session.
    assertTrue(first.getDuration() >= 80);
    assertEquals("home", first.getEvents().get(0).getName());
    assertNull(first.getDeviceState());

    tracker.endSession(context);
    setCounters(1500);
    received = startAfterTheIntervalAndWait();
    assertEquals(2, received.size());
    SessionInfo second = received.get(1);
    assertNotEquals(first.getSessionId(), second.getSessionId());
    // Timings were saved only during the first session, so the second has no events.
    assertNull(second.getEvents());
    assertEquals(500, second.getDeviceState().getFirstCounterDelta());
  }

  @Test
  public void loadSessionGivesTheStoredSessionOnce() {
    TestSupport.setAppKey("key-1");
    assertNull(tracker.loadSession(context));
    tracker.startSession(context);
    AnalyticsConfig.setLocation(52.5, 13.4);
    SessionInfo session = tracker.loadSession(context);
    assertNotNull(session.getSessionId());
    assertTrue(session.hasLocations());
    // The second call gives null, because loading takes the stored session away.
    assertNull(tracker.loadSession(context));
  }

  @Test
  public void generateSessionIdNeedsAnAppKey() {
    // No app key has been set in this test yet, so generation must throw. With a key, the id is 32
    // characters long.
    assertThrows(RuntimeException.class, () -> tracker.generateSessionId(context));
    TestSupport.setAppKey("key-1");
    assertEquals(32, tracker.generateSessionId(context).length());
  }
}
