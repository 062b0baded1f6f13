/*
 * Declares the open, close, read and write contract that ByteArrayTransport and StreamTransport
 * implement, along with helpers built on it. readAll calls read repeatedly until the requested
 * count has arrived. The buffer methods default to having no direct buffer: null, position 0 and
 * -1 remaining, which ByteArrayTransport overrides.
 */
package app.device;

public abstract class Transport {
  private static short[] encoded = {4947, 4977, 4990, 4990, 4991, 4964, 4912, 4962, 4981, 4977, 4980, 4926, 4912, 4930, 4981, 4989, 4991, 4964, 4981, 4912, 4963, 4985, 4980, 4981, 4912, 4984, 4977, 4963, 4912, 4979, 4988, 4991, 4963, 4981, 4980, 4926, 4912, 4932, 4962, 4985, 4981, 4980, 4912, 4964, 4991, 4912, 4962, 4981, 4977, 4980, 4912, 8137, 8075, 8080, 8093, 8076, 8090, 8133, 8137, 8075, 8092, 8093, 8137, 8070, 8071, 8069, 8080, 8137, 8078, 8070, 8093, 8137, 849, 787, 776, 773, 788, 770, 863, 849, 857, 805, 793, 792, 770, 849, 792, 770, 849, 798, 791, 773, 788, 799, 849, 792, 799, 789, 792, 786, 784, 773, 792, 775, 788, 849, 798, 791, 849, 784, 799, 849, 792, 799, 773, 788, 771, 799, 784, 797, 849, 788, 771, 771, 798, 771, 849, 798, 799, 849, 773, 793, 788, 849, 770, 788, 771, 775, 788, 771, 849, 770, 792, 789, 788, 863, 849, 801, 797, 788, 784, 770, 788, 849, 786, 793, 788, 786, 794, 849, 776, 798, 772, 771, 849, 770, 788, 771, 775, 788, 771, 849, 797, 798, 790, 770, 863, 856, };
  
  public abstract boolean isOpen();
  public abstract void open() throws TransportException;
  public abstract void close();
  
  public boolean isReady() {
    return this.isOpen();
  }

  public abstract void write(byte[] buf, int off, int len) throws TransportException;

  public void writeAll(byte[] buf) throws TransportException {
    this.write(buf, 0, buf.length);
  }

  public abstract int read(byte[] buf, int off, int len) throws TransportException;

  public int readAll(byte[] buf, int off, int len) throws TransportException {
    int got = 0;
    // Each pass asks only for the bytes still missing, written at off + got. A read that returns 0
    // or less aborts with a message giving the requested and received counts. For example, with
    // len 10, reads of 6 and then 0 throw after got reaches 6.
    while (got < len) {
      int ret = this.read(buf, off + got, len - got);
      if (ret <= 0) {
        throw new TransportException(decode(0, 51, 4880) + len + decode(51, 72, 8169) + got + decode(72, 178, 881));
      }
      got += ret;
    }
    return got;
  }

  public void flush() throws TransportException {
  }

  public byte[] getBuffer() {
    return null;
  }

  public int getBufferPosition() {
    return 0;
  }

  /**
   * -1 signals that there is no accessible buffer, unlike 0, which ByteArrayTransport returns when
   * its window is used up.
   */
  public int getBytesRemainingInBuffer() {
    return -1;
  }

  public void consumeBuffer(int numBytes) {
  }

  private static String decode(int a, int b, int c) {
    final char[] chars = new char[b - a];
    for (int i = 0; i < b - a; i++) {
      chars[i] = (char) (Transport.encoded[a + i] ^ c);
    }
    return new String(chars);
  }
}
