/*
 * Drives the library end to end under Robolectric. A local test server issues signed ids, and the
 * endpoints and app key are pointed at it. Two sessions and one page timing then run with a 200 ms
 * continuation window, and the queue is awaited. Finally it prints what the server received, the
 * queue's log lines, the id cache and the request counters.
 */
package app.device;

import android.content.Context;

import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.ReportEndpoints;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The README example: two sessions reported to the report server stand-in, under Robolectric.
 * Run it with: mvn -B test -Dtest=ReportExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReportExample {
  @Test
  public void run() throws Exception {
    Context context = TestSupport.app();
    ReportServerStandIn server = new ReportServerStandIn(Collections.singletonMap("uid", "example-user"));
    ReportEndpoints.urls = new String[] {server.getUrl()};
    TestSupport.setAppKey("example-app-key");
    // 200 ms instead of 30 s, so the 300 ms pause below ends the first session instead of
    // continuing it.
    AnalyticsConfig.kContinueSessionMillis = 200;

    SessionTracker sessions = new SessionTracker();
    TimingRecorder timings = new TimingRecorder();
    sessions.startSession(context);
    timings.startTiming("home");
    // Sleeping 120 ms gives the home timing a measurable duration before it is stopped and saved.
    Thread.sleep(120);
    timings.stopTiming("home");
    timings.saveTimings(context);
    sessions.endSession(context);
    Thread.sleep(300);
    // The next session queues the one that ended.
    sessions.startSession(context);
    // Blocks on get() so the test waits for the queue before stopping the server and reading what
    // it received.
    ReportQueue.getInstance(context).enqueue(null).get();
    server.stop();

    for (SessionInfo session : server.getReceived()) {
      System.out.println("server got session " + session.getSessionId() + ", " + session.getDuration() + " ms");
      for (Event event : session.getEvents()) {
        System.out.println("  page " + event.getName() + ": " + event.getDuration() + " ms");
      }
    }
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ReportQueue.TAG)) {
      // Prints each log line under the queue's tag next to the status value that means success,
      // for reading the upload results.
      System.out.println(item.msg + " (" + ReportUploader.STATUS_SUCCESS + " is success)");
    }
    // Reads the shared cache through StoreFactory. This expects the upload to have stored ids,
    // because get() on an empty cache returns null, as the cache tests show.
    for (Map.Entry<String, IdEntry> id : StoreFactory.create(context).get().getEntries().entrySet()) {
      System.out.println("id cache: " + id.getKey() + " = " + id.getValue().getIdentity());
    }
    // The counters come from the saved snapshot, not from a live RequestStats object.
    RequestStatsSnapshot counts = RequestStats.loadSnapshot(context);
    System.out.println("requests: " + counts.getSuccessCount() + " answered, " + counts.getFailureCount()
        + " failed, last took " + counts.getRequestDuration() + " ms");
  }
}
