/*
 * Wraps the bytes in a new ByteArrayTransport and protocol on every call, so no field-id or bool
 * state carries over between calls; read fills the given struct in place.
 */
package app.device;

/**
 * Fills a Struct from bytes, with the compact encoding unless another is given.
 */
public class Deserializer {
  private final ProtocolFactory protocolFactory;

  public Deserializer() {
    this(new CompactProtocol.Factory());
  }

  public Deserializer(ProtocolFactory protocolFactory) {
    this.protocolFactory = protocolFactory;
  }

  public void deserialize(Struct struct, byte[] bytes) throws ProtocolException {
    struct.read(protocolFactory.getProtocol(new ByteArrayTransport(bytes)));
  }
}
