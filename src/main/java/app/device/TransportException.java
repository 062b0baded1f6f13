/*
 * A transport failure that is also a ProtocolException, so code catching protocol errors catches
 * it too. The int type classifies the failure.
 */
package app.device;

/**
 * Raised by a Transport. The type tells what went wrong: 0 unknown, 1 not open, 4 end of file.
 */
public class TransportException extends ProtocolException {
  public final int type;

  public TransportException(String message) {
    this(0, message);
  }

  public TransportException(int type) {
    this(type, (String) null);
  }

  public TransportException(int type, String message) {
    super(message);
    this.type = type;
  }

  public TransportException(int type, Throwable cause) {
    // The cause's text becomes the message and the cause is also attached, so both the text and
    // the original stack are kept.
    this(type, cause.toString());
    initCause(cause);
  }
}
