/*
 * Abstract base that struct read and write methods drive call by call. To write a struct, call
 * StructBegin, then FieldBegin, the value call and FieldEnd for each field, then FieldStop and
 * StructEnd. Reading mirrors this and loops on readFieldBegin until it returns a STOP type.
 * Collections are framed by a Begin header and an End call around their elements. The End hooks do
 * nothing by default, so a subclass overrides only what its format needs.
 */
package app.device;

/**
 * Reads and writes typed values over a Transport. The type numbers are the ones ThriftSkipper
 * switches on.
 */
public abstract class Protocol {
  public static final byte STOP = 0;
  public static final byte BOOL = 2;
  public static final byte BYTE = 3;
  public static final byte DOUBLE = 4;
  public static final byte I16 = 6;
  public static final byte I32 = 8;
  public static final byte I64 = 10;
  public static final byte STRING = 11;
  public static final byte STRUCT = 12;
  public static final byte MAP = 13;
  public static final byte SET = 14;
  public static final byte LIST = 15;

  /**
   * Subclasses read and write all raw bytes through this transport.
   */
  protected final Transport transport;

  protected Protocol(Transport transport) {
    this.transport = transport;
  }

  public abstract void writeStructBegin() throws ProtocolException;

  public abstract void writeStructEnd() throws ProtocolException;

  /**
   * An implementation may defer the header, as CompactProtocol does for bool fields, so the value
   * call must come right after.
   */
  public abstract void writeFieldBegin(FieldHeader field) throws ProtocolException;

  /**
   * Does nothing by default; callers still pair it with every writeFieldBegin so that formats
   * needing it can rely on it.
   */
  public void writeFieldEnd() throws ProtocolException {
  }

  /**
   * Must follow a struct's last field, because readers stop only when they see the STOP header.
   */
  public abstract void writeFieldStop() throws ProtocolException;

  /**
   * Exactly size key-value pairs must follow this header.
   */
  public abstract void writeMapBegin(MapHeader map) throws ProtocolException;

  public void writeMapEnd() throws ProtocolException {
  }

  public abstract void writeListBegin(ListHeader list) throws ProtocolException;

  public void writeListEnd() throws ProtocolException {
  }

  public abstract void writeSetBegin(SetHeader set) throws ProtocolException;

  public void writeSetEnd() throws ProtocolException {
  }

  /**
   * Used both after a BOOL field header and for collection elements; an implementation can encode
   * the two cases differently.
   */
  public abstract void writeBool(boolean b) throws ProtocolException;

  public abstract void writeByte(byte b) throws ProtocolException;

  public abstract void writeI16(short i16) throws ProtocolException;

  public abstract void writeI32(int i32) throws ProtocolException;

  public abstract void writeI64(long i64) throws ProtocolException;

  public abstract void writeDouble(double d) throws ProtocolException;

  public abstract void writeString(String s) throws ProtocolException;

  public abstract void writeBinary(byte[] bytes) throws ProtocolException;

  public abstract void readStructBegin() throws ProtocolException;

  public abstract void readStructEnd() throws ProtocolException;

  /**
   * At the end of a struct, returns a header with type STOP, and callers loop until they see it.
   */
  public abstract FieldHeader readFieldBegin() throws ProtocolException;

  public void readFieldEnd() throws ProtocolException {
  }

  public abstract MapHeader readMapBegin() throws ProtocolException;

  public void readMapEnd() throws ProtocolException {
  }

  public abstract ListHeader readListBegin() throws ProtocolException;

  public void readListEnd() throws ProtocolException {
  }

  public abstract SetHeader readSetBegin() throws ProtocolException;

  public void readSetEnd() throws ProtocolException {
  }

  /**
   * After a BOOL field header, returns that field's value rather than reading a new one.
   */
  public abstract boolean readBool() throws ProtocolException;

  public abstract byte readByte() throws ProtocolException;

  public abstract short readI16() throws ProtocolException;

  public abstract int readI32() throws ProtocolException;

  public abstract long readI64() throws ProtocolException;

  public abstract double readDouble() throws ProtocolException;

  public abstract String readString() throws ProtocolException;

  public abstract byte[] readBinary() throws ProtocolException;
}
