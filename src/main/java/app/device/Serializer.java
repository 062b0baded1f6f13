/*
 * Encodes a Struct by having it write itself through a CompactProtocol over an in-memory stream,
 * and flushes the transport before the buffer is copied out.
 */
package app.device;

import java.io.ByteArrayOutputStream;

/**
 * Encodes a Struct to bytes with the compact encoding.
 */
public class Serializer {
  public byte[] serialize(Struct struct) throws ProtocolException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    StreamTransport transport = new StreamTransport(out);
    struct.write(new CompactProtocol(transport));
    transport.flush();
    return out.toByteArray();
  }
}
