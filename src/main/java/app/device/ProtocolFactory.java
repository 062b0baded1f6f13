/*
 * Builds one Protocol over a given Transport, so callers can choose the encoding.
 */
package app.device;

public interface ProtocolFactory {
  Protocol getProtocol(Transport transport);
}
