/*
 * Checks that ByteArrayTransport reads a slice of an array and refuses writes. Also checks that
 * StreamTransport works over a pair of streams and throws TransportException with a type code at
 * the end of input and after close.
 */
package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class TransportTest {

  @Test
  public void byteArrayTransportReadsAndConsumesItsBuffer() throws Exception {
    // Offset 1 and length 4 expose the bytes 1 to 4, so the leading 9 is never read.
    ByteArrayTransport transport = new ByteArrayTransport(new byte[] {9, 1, 2, 3, 4, 5}, 1, 4);
    byte[] buf = new byte[3];
    assertEquals(3, transport.read(buf, 0, 3));
    assertArrayEquals(new byte[] {1, 2, 3}, buf);
    // A read of 3 from offset 1 leaves the position at 4, with 1 of the 4 bytes unread.
    assertEquals(4, transport.getBufferPosition());
    assertEquals(1, transport.getBytesRemainingInBuffer());
    // A read asks for more than is left: it gets what is left, then nothing.
    assertEquals(1, transport.read(buf, 0, 3));
    assertEquals(0, transport.read(buf, 0, 3));
    assertThrows(UnsupportedOperationException.class, () -> transport.write(buf, 0, 1));
  }

  @Test
  public void streamTransportReadsWritesFlushesAndCloses() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    StreamTransport transport = new StreamTransport(new ByteArrayInputStream(new byte[] {7, 8}), out);
    transport.writeAll(new byte[] {1, 2, 3});
    transport.flush();
    assertArrayEquals(new byte[] {1, 2, 3}, out.toByteArray());
    byte[] buf = new byte[2];
    assertEquals(2, transport.readAll(buf, 0, 2));
    assertArrayEquals(new byte[] {7, 8}, buf);
    // Both input bytes are gone, so a further read fails with type 4. After close, every call
    // fails with type 1 instead.
    assertEquals(4, assertThrows(TransportException.class, () -> transport.read(buf, 0, 1)).type);

    transport.close();
    assertEquals(1, assertThrows(TransportException.class, () -> transport.read(buf, 0, 1)).type);
    assertEquals(1, assertThrows(TransportException.class, () -> transport.write(buf, 0, 1)).type);
    assertEquals(1, assertThrows(TransportException.class, transport::flush).type);
  }

  @Test
  public void readAllFailsWhenTheFarSideEndsEarly() {
    ByteArrayTransport transport = new ByteArrayTransport(new byte[] {1, 2});
    // Only two bytes exist and readAll demands three, so it must throw rather than return a short
    // count as read does.
    assertThrows(TransportException.class, () -> transport.readAll(new byte[3], 0, 3));
  }
}
