/*
 * Checked, so every encode and decode call site must handle or declare it.
 */
package app.device;

/**
 * Raised when encoded data cannot be read as the protocol expects.
 */
public class ProtocolException extends Exception {
  public ProtocolException(String message) {
    super(message);
  }
}
