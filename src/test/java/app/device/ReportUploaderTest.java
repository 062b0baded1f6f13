/*
 * Runs ReportUploader and ReportQueue against a loopback ReportServerStandIn that answers with the
 * id "uid" = "u-1". Each test points the static ReportEndpoints.urls at the live server or at
 * deadUrl. stopServer puts the saved array back, so no test leaves its endpoints to the next.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.umeng.analytics.ReportEndpoints;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportUploaderTest {
  private final Context context = TestSupport.app();
  /**
   * This is read when the instance is built, before startServer swaps the array, so stopServer can
   * put it back.
   */
  private final String[] defaultEndpoints = ReportEndpoints.urls;
  private ReportServerStandIn server;
  private String deadUrl;

  @Before
  public void startServer() throws Exception {
    TestSupport.setAppKey("key-1");
    server = new ReportServerStandIn(Collections.singletonMap("uid", "u-1"));
    // Starting a server and stopping it at once yields a loopback URL with nothing listening, used
    // as an endpoint that cannot be reached.
    ReportServerStandIn stopped = new ReportServerStandIn(Collections.<String, String>emptyMap());
    deadUrl = stopped.getUrl();
    stopped.stop();
    ReportEndpoints.urls = new String[] {server.getUrl()};
  }

  @After
  public void stopServer() {
    server.stop();
    ReportEndpoints.urls = defaultEndpoints;
  }

  private static byte[] report(String sessionId) throws ProtocolException {
    SessionInfo session = new SessionInfo();
    session.setSessionId(sessionId);
    return new Serializer().serialize(session);
  }

  @Test
  public void uploadSucceedsAndKeepsTheServersIds() throws Exception {
    assertEquals(ReportUploader.STATUS_SUCCESS, new ReportUploader(context).upload(report("s-1")));
    assertEquals("s-1", server.getReceived().get(0).getSessionId());
    // Both the in-memory store and a freshly loaded IdCache must hold the id, which shows it was
    // written to storage and not only kept in memory.
    assertEquals("u-1", StoreFactory.create(context).get().getEntries().get("uid").getIdentity());
    IdCache saved = new IdCache(context);
    saved.load();
    assertEquals("u-1", saved.get().getEntries().get("uid").getIdentity());
  }

  @Test
  public void aReportTheServerCannotReadIsRejected() {
    assertEquals(ReportUploader.STATUS_REJECTED, new ReportUploader(context).upload(new byte[] {0x1e}));
    assertTrue(server.getReceived().isEmpty());
    assertEquals(null, StoreFactory.create(context).get());
  }

  @Test
  public void endpointsAreTriedInOrderAndNoneReachableIsANetworkError() throws Exception {
    ReportUploader uploader = new ReportUploader(context);
    RequestStats stats = new RequestStats(context);
    uploader.setListener(stats);

    ReportEndpoints.urls = new String[] {deadUrl};
    assertEquals(ReportUploader.STATUS_NETWORK_ERROR, uploader.upload(report("s-1")));
    assertEquals(1, stats.failureCount);
    assertEquals(0, stats.successCount);

    ReportEndpoints.urls = new String[] {deadUrl, server.getUrl()};
    assertEquals(ReportUploader.STATUS_SUCCESS, uploader.upload(report("s-1")));
    // The counts build up on the same listener. deadUrl fails once in each upload, and the second
    // upload then reaches the server, which gives 2 failures and 1 success.
    assertEquals(2, stats.failureCount);
    assertEquals(1, stats.successCount);
  }

  @Test
  public void theQueueKeepsASessionUntilTheServerAnswers() throws Exception {
    ReportQueue queue = ReportQueue.getInstance(context);
    SessionInfo session = new SessionInfo();
    session.setSessionId("s-1");

    ReportEndpoints.urls = new String[] {deadUrl};
    // get() waits for the attempt. With only deadUrl it fails, and the session must stay queued.
    queue.enqueue(session).get();
    ReportEndpoints.urls = new String[] {server.getUrl()};
    queue.enqueue(null).get();
    // The test expects the first empty enqueue to deliver the held session and the second to send
    // nothing again, so the server holds exactly one.
    queue.enqueue(null).get();

    assertEquals(1, server.getReceived().size());
    RequestStatsSnapshot snapshot = RequestStats.loadSnapshot(context);
    assertEquals(1, snapshot.getFailureCount());
    assertEquals(1, snapshot.getSuccessCount());
  }
}
