/*
 * Sets the contract every encodable record keeps: read fills the object from a Protocol, and write
 * emits it to one.
 */
package app.device;

/**
 * A value that writes itself to and reads itself from a Protocol.
 */
public interface Struct {
  void read(Protocol in) throws ProtocolException;

  void write(Protocol out) throws ProtocolException;
}
