// Stand-in of the report server, for tests and the README example: an HTTP server on loopback
// (any free port) that decodes each posted report as a SessionInfo and keeps it, and answers with
// a compact-encoded ParsedResponse carrying its ids, stamped, signed and checksummed the way
// IdCache checks them.
package app.device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ReportServerStandIn {
  public static final int STATUS_ACCEPTED = 1;
  public static final int STATUS_UNREADABLE = 2;

  private final HttpServer server;
  private final Map<String, String> ids;
  private final List<SessionInfo> received = Collections.synchronizedList(new ArrayList<SessionInfo>());

  /**
   * Starts serving at once; ids maps each id's name to its value.
   */
  public ReportServerStandIn(Map<String, String> ids) throws IOException {
    this.ids = ids;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public String getUrl() {
    return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
        + server.getAddress().getPort() + "/";
  }

  public List<SessionInfo> getReceived() {
    return received;
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    ParsedResponse reply = new ParsedResponse();
    try {
      SessionInfo session = new SessionInfo();
      new Deserializer().deserialize(session, StringUtils.readBytes(exchange.getRequestBody()));
      received.add(session);
      reply.status = STATUS_ACCEPTED;
      reply.setMessage("received session " + session.getSessionId());
    } catch (ProtocolException | RuntimeException e) {
      reply.status = STATUS_UNREADABLE;
      reply.setMessage("cannot decode the report: " + e.getMessage());
    }
    reply.setBody(signedIds(ids));
    byte[] out;
    try {
      out = new Serializer().serialize(reply);
    } catch (ProtocolException e) {
      throw new IOException(e);
    }
    exchange.sendResponseHeaders(200, out.length);
    try (OutputStream body = exchange.getResponseBody()) {
      body.write(out);
    }
  }

  /**
   * The ids, each stamped with the current time and signed, and the whole checksummed, with
   * IdCache's own signEntry and computeDigest. A null value stands for an id to remove.
   */
  public static IdInfo signedIds(Map<String, String> ids) {
    IdCache signer = new IdCache(null);
    IdInfo info = new IdInfo();
    for (Map.Entry<String, String> id : ids.entrySet()) {
      IdEntry entry = new IdEntry();
      entry.setIdentity(id.getValue());
      entry.setTimestamp(System.currentTimeMillis());
      entry.setSignature(ByteUtils.toHex(signer.signEntry(entry)));
      info.getEntries().put(id.getKey(), entry);
    }
    info.setChecksum(signer.computeDigest(info));
    return info;
  }
}
