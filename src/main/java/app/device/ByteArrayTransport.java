/*
 * Serves reads from a caller-supplied byte array window, tracking an offset that moves toward
 * endIndex as bytes are consumed. Each read copies at most the bytes that remain and then advances
 * the offset through consumeBuffer. Writing always throws UnsupportedOperationException. Opening
 * and closing do nothing, and the transport always reports itself open.
 */
package app.device;

public final class ByteArrayTransport extends Transport {
  private static short[] encoded = {6248, 6217, 6150, 6225, 6228, 6223, 6226, 6223, 6216, 6209, 6150, 6215, 6218, 6218, 6217, 6225, 6211, 6210, 6151, };
  private byte[] buffer;
  private int offset;
  private int endIndex;

  public ByteArrayTransport() {
  }

  public ByteArrayTransport(byte[] buffer) {
    setBuffer(buffer);
  }

  public ByteArrayTransport(byte[] buffer, int offset, int length) {
    setRange(buffer, offset, length);
  }

  public void setBuffer(byte[] buffer) {
    setRange(buffer, 0, buffer.length);
  }

  /**
   * The window covers buffer indexes from offset up to but not including offset + length. For
   * example, offset 4 and length 10 give endIndex 14, which leaves ten readable bytes. Callers
   * must keep offset + length within the array.
   */
  public void setRange(byte[] buffer, int offset, int length) {
    this.buffer = buffer;
    this.offset = offset;
    this.endIndex = offset + length;
  }

  public void clear() {
    buffer = null;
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
  }

  @Override
  public int read(byte[] buf, int off, int len) throws TransportException {
    // Clamps the request to what is left. Asking for 20 bytes with 6 remaining copies 6 bytes and
    // returns 6. With nothing left, it returns 0 and copies nothing.
    int avail = this.getBytesRemainingInBuffer();
    if (len > avail) {
      len = avail;
    }
    if (len > 0) {
      System.arraycopy(buffer, this.offset, buf, off, len);
      consumeBuffer(len);
    }
    return len;
  }

  @Override
  public void write(byte[] buf, int off, int len) throws TransportException {
    throw new UnsupportedOperationException(decode(0, 19, 6182));
  }

  @Override
  public byte[] getBuffer() {
    return this.buffer;
  }

  @Override
  public int getBufferPosition() {
    return this.offset;
  }

  @Override
  public int getBytesRemainingInBuffer() {
    return this.endIndex - this.offset;
  }

  @Override
  public void consumeBuffer(int i) {
    this.offset += i;
  }

  /**
   * Each output char is the stored short at index a + i XORed with the key c, which yields b - a
   * characters.
   */
  private static String decode(int a, int b, int c) {
    final char[] chars = new char[b - a];
    for (int i = 0; i < b - a; i++) {
      chars[i] = (char) (ByteArrayTransport.encoded[a + i] ^ c);
    }
    return new String(chars);
  }
}
