/*
 * Implements Protocol's compact layout over a Transport, with matching write and read paths.
 * Struct begin and end push and pop the last field id, so each nested struct computes its field-id
 * deltas from zero and the outer struct resumes its own afterwards. Bool fields span two calls:
 * writeFieldBegin holds the header until writeBool supplies the value, and readFieldBegin keeps
 * the value for the next readBool. Every primitive write and read goes through one 10-byte scratch
 * buffer, so an instance must not be used by two threads at once.
 */
package app.device;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

/**
 * The compact encoding: field ids as deltas in the field header, integers as zigzag varints, bools
 * inside the field header, small collection sizes inside the element type byte, doubles as 8
 * little-endian bytes.
 */
public class CompactProtocol extends Protocol {

  /**
   * Lets Deserializer and other callers build one protocol per transport without naming this
   * class.
   */
  public static class Factory implements ProtocolFactory {
    @Override
    public Protocol getProtocol(Transport transport) {
      return new CompactProtocol(transport);
    }
  }

  private static final byte COMPACT_TRUE = 1;
  private static final byte COMPACT_FALSE = 2;

  // Compact type code by Protocol type number; 0 where the type has none.
  private static final byte[] TO_COMPACT = {0, 0, COMPACT_TRUE, 3, 7, 0, 4, 0, 5, 0, 6, 8, 12, 11, 10, 9};
  // Protocol type number by compact type code.
  private static final byte[] FROM_COMPACT = {STOP, BOOL, BOOL, BYTE, I16, I32, I64, DOUBLE, STRING, LIST, SET, MAP, STRUCT};

  /**
   * Holds the saved lastFieldId of each enclosing struct; Begin and End calls must pair, because
   * pop on an empty deque throws NoSuchElementException.
   */
  private final ArrayDeque<Short> lastFieldIds = new ArrayDeque<Short>();
  /**
   * Id of the previous field in the current struct; each header's delta is measured from it.
   */
  private short lastFieldId = 0;
  /**
   * Set by writeFieldBegin for a BOOL field and cleared by writeBool; while it is null, writeBool
   * emits a standalone byte, as for collection elements.
   */
  private FieldHeader pendingBoolField = null;
  /**
   * Set when readFieldBegin meets a bool header and cleared by readBool; while it is null,
   * readBool reads its own byte.
   */
  private Boolean pendingBoolValue = null;
  /**
   * Ten bytes fit the longest varint, since 64 bits at 7 bits per byte need ceil(64/7) = 10 bytes.
   */
  private final byte[] buffer = new byte[10];

  public CompactProtocol(Transport transport) {
    super(transport);
  }

  @Override
  public void writeStructBegin() {
    lastFieldIds.push(lastFieldId);
    lastFieldId = 0;
  }

  @Override
  public void writeStructEnd() {
    lastFieldId = lastFieldIds.pop();
  }

  @Override
  public void writeFieldBegin(FieldHeader field) throws ProtocolException {
    if (field.type == BOOL) {
      // The value goes into the header, so the header waits for writeBool.
      pendingBoolField = field;
    } else {
      writeFieldHeader(field, toCompact(field.type));
    }
  }

  private void writeFieldHeader(FieldHeader field, byte compactType) throws ProtocolException {
    // For a delta of 1 to 15, the delta and the type share one byte: the first field with id 1 of
    // type I32 (compact 5) is 0x15. A delta of 0, a backward step or a jump over 15 writes the
    // type byte and then the id as a zigzag varint.
    int delta = field.id - lastFieldId;
    if (delta > 0 && delta <= 15) {
      writeByte((byte) (delta << 4 | compactType));
    } else {
      writeByte(compactType);
      writeI16(field.id);
    }
    // Updated on both paths, so the next field's delta is measured from this id.
    lastFieldId = field.id;
  }

  @Override
  public void writeFieldStop() throws ProtocolException {
    // STOP is 0, so both nibbles are zero, and readFieldBegin tests for that before decoding a
    // delta.
    writeByte(STOP);
  }

  @Override
  public void writeMapBegin(MapHeader map) throws ProtocolException {
    // An empty map is one 0 byte with no type byte; readMapBegin reads the size first and skips
    // the types when it is 0.
    if (map.size == 0) {
      writeByte((byte) 0);
    } else {
      // The mask gives the unsigned 32-bit value so the varint is not sign-extended to ten bytes;
      // sizes are not zigzagged, unlike writeI32.
      writeVarint(map.size & 0xffffffffL);
      // The key type goes in the high nibble and the value type in the low one; STRING keys (8)
      // with STRUCT values (12) give 0x8c.
      writeByte((byte) (toCompact(map.keyType) << 4 | toCompact(map.valueType)));
    }
  }

  @Override
  public void writeListBegin(ListHeader list) throws ProtocolException {
    // Sizes 0 to 14 share the byte with the element type, so three I32 elements give 0x35; 15 and
    // above put the marker 15 in the high nibble and the size in a following varint.
    if (list.size < 15) {
      writeByte((byte) (list.size << 4 | toCompact(list.elemType)));
    } else {
      writeByte((byte) (0xf0 | toCompact(list.elemType)));
      writeVarint(list.size & 0xffffffffL);
    }
  }

  @Override
  public void writeSetBegin(SetHeader set) throws ProtocolException {
    // Sets use exactly the list layout, and readSetBegin reads it back the same way.
    writeListBegin(set);
  }

  @Override
  public void writeBool(boolean b) throws ProtocolException {
    // Compact codes 1 and 2 carry the value themselves, either in a field header's low nibble or
    // as a standalone byte.
    byte compactType = b ? COMPACT_TRUE : COMPACT_FALSE;
    if (pendingBoolField != null) {
      // Cleared after use, so a later bool inside a list is written as its own byte.
      writeFieldHeader(pendingBoolField, compactType);
      pendingBoolField = null;
    } else {
      writeByte(compactType);
    }
  }

  @Override
  public void writeByte(byte b) throws ProtocolException {
    buffer[0] = b;
    transport.write(buffer, 0, 1);
  }

  @Override
  public void writeI16(short i16) throws ProtocolException {
    // Widened to int so a short uses the same zigzag varint; id 300 becomes 600, written as the
    // two bytes 0xd8 0x04.
    writeI32(i16);
  }

  @Override
  public void writeI32(int i32) throws ProtocolException {
    // Zigzag keeps small negative numbers short: 0->0, -1->1, 1->2, -2->3. The mask stops the
    // 32-bit result from sign-extending before the varint step.
    writeVarint(((i32 << 1) ^ (i32 >> 31)) & 0xffffffffL);
  }

  @Override
  public void writeI64(long i64) throws ProtocolException {
    // The same zigzag on 64 bits; no mask is needed because the value already fills a long.
    writeVarint((i64 << 1) ^ (i64 >> 63));
  }

  private void writeVarint(long n) throws ProtocolException {
    int len = 0;
    // Emits 7 bits per byte, low group first, with the high bit set on every byte but the last, so
    // 300 gives 0xac 0x02. The unsigned shift lets the loop end for values with the top bit set,
    // which take 10 bytes.
    while ((n & ~0x7fL) != 0) {
      buffer[len++] = (byte) ((n & 0x7f) | 0x80);
      n >>>= 7;
    }
    buffer[len++] = (byte) n;
    transport.write(buffer, 0, len);
  }

  @Override
  public void writeDouble(double d) throws ProtocolException {
    // doubleToLongBits folds every NaN into one bit pattern; the loop then stores the lowest byte
    // first.
    long bits = Double.doubleToLongBits(d);
    for (int i = 0; i < 8; i++) {
      buffer[i] = (byte) (bits >>> (8 * i));
    }
    transport.write(buffer, 0, 8);
  }

  @Override
  public void writeString(String s) throws ProtocolException {
    writeBinary(s.getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public void writeBinary(byte[] bytes) throws ProtocolException {
    // The length is a plain varint of the byte count, which for a string is its UTF-8 length, not
    // its char count.
    writeVarint(bytes.length);
    transport.write(bytes, 0, bytes.length);
  }

  @Override
  public void readStructBegin() {
    // Mirrors writeStructBegin, so read-side deltas also restart at zero inside each nested
    // struct.
    lastFieldIds.push(lastFieldId);
    lastFieldId = 0;
  }

  @Override
  public void readStructEnd() {
    lastFieldId = lastFieldIds.pop();
  }

  @Override
  public FieldHeader readFieldBegin() throws ProtocolException {
    byte header = readByte();
    // The STOP header has id 0; callers test only its type.
    if (header == STOP) {
      return new FieldHeader(STOP, (short) 0);
    }
    // The low nibble is the type and the high nibble the delta, with delta 0 meaning an explicit
    // id follows. After id 0, the byte 0x15 decodes as I32 field 1.
    byte compactType = (byte) (header & 0x0f);
    int delta = (header >> 4) & 0x0f;
    short id = delta == 0 ? readI16() : (short) (lastFieldId + delta);
    byte type = fromCompact(compactType);
    if (type == BOOL) {
      // Compact codes 1 and 2 both map to BOOL, so the code alone records the value that readBool
      // will return.
      pendingBoolValue = compactType == COMPACT_TRUE;
    }
    lastFieldId = id;
    return new FieldHeader(type, id);
  }

  @Override
  public MapHeader readMapBegin() throws ProtocolException {
    int size = readSize();
    // With size 0 no type byte is present, and types 0 map through fromCompact to STOP for both
    // key and value.
    byte types = size == 0 ? 0 : readByte();
    return new MapHeader(fromCompact((byte) ((types >> 4) & 0x0f)), fromCompact((byte) (types & 0x0f)), size);
  }

  @Override
  public ListHeader readListBegin() throws ProtocolException {
    byte header = readByte();
    // A high nibble of 15 marks a size that follows as a varint and is bounds-checked by readSize;
    // smaller sizes come straight from the nibble.
    int size = (header >> 4) & 0x0f;
    if (size == 15) {
      size = readSize();
    }
    return new ListHeader(fromCompact((byte) (header & 0x0f)), size);
  }

  @Override
  public SetHeader readSetBegin() throws ProtocolException {
    ListHeader list = readListBegin();
    return new SetHeader(list.elemType, list.size);
  }

  @Override
  public boolean readBool() throws ProtocolException {
    // Only a preceding bool field header sets this; otherwise the bool is its own byte, and any
    // byte other than 1 reads as false.
    if (pendingBoolValue != null) {
      boolean value = pendingBoolValue;
      pendingBoolValue = null;
      return value;
    }
    return readByte() == COMPACT_TRUE;
  }

  @Override
  public byte readByte() throws ProtocolException {
    transport.readAll(buffer, 0, 1);
    return buffer[0];
  }

  @Override
  public short readI16() throws ProtocolException {
    // The narrowing cast keeps the low 16 bits, so a value outside the short range wraps instead
    // of failing.
    return (short) readI32();
  }

  @Override
  public int readI32() throws ProtocolException {
    int n = (int) readVarint();
    // Undoes zigzag: an even n gives n/2 and an odd n gives -(n+1)/2, so 3 gives -2. The unsigned
    // shift keeps the top bit from spreading.
    return (n >>> 1) ^ -(n & 1);
  }

  @Override
  public long readI64() throws ProtocolException {
    long n = readVarint();
    // The same decoding on 64 bits, over the full varint.
    return (n >>> 1) ^ -(n & 1);
  }

  private long readVarint() throws ProtocolException {
    long result = 0;
    // Allows at most 10 bytes, at shifts 0 to 63. At shift 63, only the lowest payload bit still
    // fits in the long.
    for (int shift = 0; shift < 64; shift += 7) {
      byte b = readByte();
      result |= (long) (b & 0x7f) << shift;
      if ((b & 0x80) == 0) {
        return result;
      }
    }
    // Reached only when the tenth byte still has its continuation bit set.
    throw new ProtocolException("Varint longer than 10 bytes");
  }

  // A size or length that is negative, or larger than what a buffer still holds, is refused.
  private int readSize() throws ProtocolException {
    long size = readVarint();
    int remaining = transport.getBytesRemainingInBuffer();
    // A varint with its top bit set reads as a negative long and is refused here. A negative
    // remaining count disables the buffer check, leaving only the range checks.
    if (size < 0 || size > Integer.MAX_VALUE || (remaining >= 0 && size > remaining)) {
      throw new ProtocolException("Bad size: " + size);
    }
    return (int) size;
  }

  @Override
  public double readDouble() throws ProtocolException {
    // Rebuilds the bits with the lowest byte first; the 0xffL mask stops each byte's sign from
    // setting higher bits.
    transport.readAll(buffer, 0, 8);
    long bits = 0;
    for (int i = 0; i < 8; i++) {
      bits |= (buffer[i] & 0xffL) << (8 * i);
    }
    return Double.longBitsToDouble(bits);
  }

  @Override
  public String readString() throws ProtocolException {
    return new String(readBinary(), StandardCharsets.UTF_8);
  }

  @Override
  public byte[] readBinary() throws ProtocolException {
    // The length is checked by readSize before the array is allocated.
    byte[] bytes = new byte[readSize()];
    transport.readAll(bytes, 0, bytes.length);
    return bytes;
  }

  private static byte toCompact(byte type) throws ProtocolException {
    // Types out of range and table entries of 0, such as STOP, both end in the exception.
    byte compactType = type >= 0 && type < TO_COMPACT.length ? TO_COMPACT[type] : 0;
    if (compactType == 0) {
      throw new ProtocolException("No compact type for " + type);
    }
    return compactType;
  }

  private static byte fromCompact(byte compactType) throws ProtocolException {
    // After masking, a header nibble can fail here only for codes 13 to 15.
    if (compactType < 0 || compactType >= FROM_COMPACT.length) {
      throw new ProtocolException("Unknown compact type " + compactType);
    }
    return FROM_COMPACT[compactType];
  }
}
