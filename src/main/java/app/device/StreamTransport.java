/*
 * Adapts an InputStream and an OutputStream to Transport, and either side may be null depending on
 * the constructor used. Reads, writes and flushes pass straight through to the streams. An
 * IOException becomes TransportException code 0, a missing stream becomes code 1, and end of
 * stream on read becomes code 4. close closes and nulls each stream, so later reads, writes or
 * flushes fail with code 1.
 */
package app.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamTransport extends Transport {
  private static short[] encoded = {4151, 4117, 4122, 4122, 4123, 4096, 4180, 4102, 4113, 4117, 4112, 4180, 4114, 4102, 4123, 4121, 4180, 4122, 4097, 4120, 4120, 4180, 4125, 4122, 4100, 4097, 4096, 4135, 4096, 4102, 4113, 4117, 4121, 9492, 9526, 9529, 9529, 9528, 9507, 9591, 9504, 9509, 9534, 9507, 9522, 9591, 9507, 9528, 9591, 9529, 9506, 9531, 9531, 9591, 9528, 9506, 9507, 9511, 9506, 9507, 9476, 9507, 9509, 9522, 9526, 9530, 3804, 3838, 3825, 3825, 3824, 3819, 3775, 3833, 3827, 3818, 3820, 3831, 3775, 3825, 3818, 3827, 3827, 3775, 3824, 3818, 3819, 3823, 3818, 3819, 3788, 3819, 3821, 3834, 3838, 3826, };
  protected InputStream input;
  protected OutputStream output;

  /**
   * Leaves both streams null. Until a subclass assigns input or output, every read, write or flush
   * fails with code 1.
   */
  protected StreamTransport() {
    input = null;
    output = null;
  }

  public StreamTransport(InputStream input) {
    this.input = input;
  }

  public StreamTransport(InputStream input, OutputStream output) {
    this.input = input;
    this.output = output;
  }

  public StreamTransport(OutputStream output) {
    this.output = output;
  }

  @Override
  public boolean isOpen() {
    return true;
  }

  @Override
  public void open() throws TransportException {
  }

  @Override
  public void close() {
    // Each stream is closed separately, so a failure closing input is only printed and does not
    // stop output from being closed. Both fields are nulled either way.
    if (this.input != null) {
      try {
        this.input.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      this.input = null;
    }
    if (this.output != null) {
      try {
        this.output.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      this.output = null;
    }
  }

  @Override
  public int read(byte[] buf, int off, int len) throws TransportException {
    if (this.input == null) {
      throw new TransportException(1, decode(0, 33, 4212));
    }

    int bytesRead = 0;
    try {
      bytesRead = this.input.read(buf, off, len);
    } catch (IOException iox) {
      throw new TransportException(0, iox);
    }

    // A negative count from InputStream.read means end of stream. It is turned into an exception,
    // so callers never see -1, although 0 can still be returned.
    if (bytesRead < 0) {
      throw new TransportException(4);
    }

    return bytesRead;
  }

  @Override
  public void write(byte[] buf, int off, int len) throws TransportException {
    if (this.output == null) {
      throw new TransportException(1, decode(33, 66, 9559));
    }

    try {
      output.write(buf, off, len);
    } catch (IOException iox) {
      throw new TransportException(0, iox);
    }
  }

  @Override
  public void flush() throws TransportException {
    if (this.output == null)
      throw new TransportException(1, decode(66, 96, 3743));
    try {
      this.output.flush();
    } catch (IOException e) {
      throw new TransportException(0, e);
    }
  }

  private static String decode(int a, int b, int c) {
    final char[] chars = new char[b - a];
    for (int i = 0; i < b - a; i++) {
      chars[i] = (char) (StreamTransport.encoded[a + i] ^ c);
    }
    return new String(chars);
  }
}
