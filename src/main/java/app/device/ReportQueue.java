/*
 * Process-wide queue for one application context. It encodes each pending SessionInfo with
 * Serializer and hands the bytes to ReportUploader. All the work, including lazy creation of the
 * uploader and stats, runs on a single-thread executor, so pending needs no lock. A network error
 * ends the round and leaves that session and all later ones for the next enqueue call.
 */
package app.device;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Keeps the sessions not yet sent and sends them, one payload each, on one background thread.
 * A session stays queued while the network fails and leaves once the server has answered.
 */
public class ReportQueue {
  static final String TAG = "ReportQueue";
  /**
   * Replaced when getInstance is called with a different application context; guarded by
   * getInstance being synchronized.
   */
  private static ReportQueue instance;

  private final Context appContext;
  /**
   * A single thread means sessions go out in queue order and at most one upload runs at a time.
   */
  private final ExecutorService sender = Executors.newSingleThreadExecutor();
  // Touched only on the sending thread.
  private final List<SessionInfo> pending = new ArrayList<SessionInfo>();
  private ReportUploader uploader;
  private RequestStats stats;

  private ReportQueue(Context appContext) {
    this.appContext = appContext;
  }

  public static synchronized ReportQueue getInstance(Context context) {
    Context app = context.getApplicationContext();
    // A new application context gets a new instance, and sessions still queued in the old one stay
    // with the old object.
    if (instance == null || instance.appContext != app) {
      instance = new ReportQueue(app);
    }
    return instance;
  }

  /**
   * Queues the session, when there is one, and sends every queued session. The returned Future
   * completes once this round of sending is over.
   */
  public Future<?> enqueue(final SessionInfo session) {
    return sender.submit(new Runnable() {
      @Override
      public void run() {
        // enqueue(null) resends whatever is still queued without adding anything.
        if (session != null) {
          pending.add(session);
        }
        sendPending();
      }
    });
  }

  private void sendPending() {
    // Built on first use on the sender thread, with RequestStats attached as the uploader's
    // listener.
    if (uploader == null) {
      stats = new RequestStats(appContext);
      uploader = new ReportUploader(appContext);
      uploader.setListener(stats);
    }
    Iterator<SessionInfo> it = pending.iterator();
    while (it.hasNext()) {
      SessionInfo session = it.next();
      int status;
      try {
        // Each session is encoded again on every attempt, since only the SessionInfo is kept.
        status = uploader.upload(new Serializer().serialize(session));
      } catch (ProtocolException e) {
        Logger.error(TAG, "Dropping a session that cannot be encoded", e);
        // Counted as rejected, so a session that cannot be encoded is removed instead of blocking
        // the queue forever.
        status = ReportUploader.STATUS_REJECTED;
      }
      Logger.info(TAG, "Sent session " + session.getSessionId() + ": status " + status);
      // Saved after every attempt; the synchronous commit blocks only this background thread.
      stats.save();
      if (status == ReportUploader.STATUS_NETWORK_ERROR) {
        // Returning here keeps this session and all later ones queued, in order, for the next
        // round.
        return;
      }
      // Any other status, including rejection, removes the session from the queue.
      it.remove();
    }
  }
}
