/*
 * Plain unit tests of the compact encoding, with no Android runtime. They cover a full SessionInfo
 * round trip through Serializer and Deserializer, and every field and container type written and
 * read back by hand. They also cover rejection of malformed input, ThriftSkipper skipping nested
 * values within a depth limit, and structs ignoring unknown fields. The last test checks
 * guessProtocolFactory telling compact bytes from a plain binary field header. encode writes
 * through a StreamTransport into memory, and decoder reads through a ByteArrayTransport from the
 * compact factory.
 */
package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class ProtocolTest {

  /**
   * Lets a lambda that throws ProtocolException be passed to encode.
   */
  private interface Writes {
    void to(Protocol out) throws ProtocolException;
  }

  private static byte[] encode(Writes writes) throws ProtocolException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    writes.to(new CompactProtocol(new StreamTransport(bytes)));
    return bytes.toByteArray();
  }

  private static Protocol decoder(byte[] bytes) {
    return new CompactProtocol.Factory().getProtocol(new ByteArrayTransport(bytes));
  }

  private static void field(Protocol out, byte type, int id) throws ProtocolException {
    out.writeFieldBegin(new FieldHeader(type, (short) id));
  }

  /**
   * Checks one field header against the expected type and id. For the stop marker the id read back
   * is 0.
   */
  private static void assertField(Protocol in, byte type, int id) throws ProtocolException {
    FieldHeader field = in.readFieldBegin();
    assertEquals(type, field.type);
    assertEquals(id, field.id);
  }

  @Test
  public void serializerAndDeserializerRoundTripAStruct() throws Exception {
    SessionInfo session = new SessionInfo();
    session.setSessionId("s-1");
    session.setStartTime(1000L);
    session.setEndTime(61000L);
    session.setDuration(60000L);
    session.setLocations(Arrays.asList(new LocationInfo(52.5, -13.25, 5L)));
    DeviceState state = new DeviceState();
    state.setFirstCounterDelta(500);
    state.setSecondCounterDelta(-7);
    session.setDeviceState(state);
    // The event is built from a JSON array holding a name and a duration, which read back as
    // "home" and 42.
    session.setEvents(Arrays.<Event>asList(new ParsedRecord("[\"home\",42]")));

    byte[] bytes = new Serializer().serialize(session);
    SessionInfo back = new SessionInfo();
    new Deserializer().deserialize(back, bytes);

    assertEquals("s-1", back.getSessionId());
    assertEquals(60000L, back.getDuration());
    assertEquals(-7, back.getDeviceState().getSecondCounterDelta());
    assertEquals("home", back.getEvents().get(0).getName());
    assertEquals(42L, back.getEvents().get(0).getDuration());
    // Re-encoding the decoded copy must give identical bytes, which catches any field that read
    // loses or alters.
    assertArrayEquals(bytes, new Serializer().serialize(back));
  }

  @Test
  public void compactProtocolRoundTripsEveryKindOfField() throws Exception {
    // Every third flag is true (indexes 0, 3, 6, 9, 12, 15 and 18, so seven of twenty). This tests
    // bools written as list elements rather than after a field header.
    final Boolean[] flags = new Boolean[20];
    for (int i = 0; i < flags.length; i++) {
      flags[i] = i % 3 == 0;
    }
    byte[] bytes = encode(out -> {
      out.writeStructBegin();
      field(out, Protocol.BOOL, 1);
      out.writeBool(true);
      field(out, Protocol.BOOL, 2);
      out.writeBool(false);
      field(out, Protocol.BYTE, 3);
      out.writeByte((byte) -5);
      field(out, Protocol.I16, 40); // more than 15 past the last id: the long field header
      out.writeI16((short) -300);
      field(out, Protocol.I32, 41);
      // The extreme values check the sign and width handling of each integer encoding.
      out.writeI32(Integer.MIN_VALUE);
      field(out, Protocol.I64, 42);
      out.writeI64(Long.MAX_VALUE);
      field(out, Protocol.DOUBLE, 43);
      out.writeDouble(-2.5);
      field(out, Protocol.STRING, 44);
      // A zero byte and a -1 byte check that binary is kept as raw bytes.
      out.writeBinary(new byte[] {0, -1});
      field(out, Protocol.MAP, 45);
      out.writeMapBegin(new MapHeader(Protocol.STRING, Protocol.I32, 1));
      // A key with a two-byte UTF-8 character checks that string lengths and contents survive.
      out.writeString("k\u00e9");
      out.writeI32(7);
      field(out, Protocol.SET, 46);
      out.writeSetBegin(new SetHeader(Protocol.I64, 1));
      out.writeI64(-1L);
      field(out, Protocol.LIST, 47);
      out.writeListBegin(new ListHeader(Protocol.BOOL, flags.length));
      for (Boolean flag : flags) {
        out.writeBool(flag);
      }
      field(out, Protocol.STRUCT, 48);
      out.writeStructBegin();
      field(out, Protocol.MAP, 1);
      // An empty map inside a nested struct checks a size-0 container header.
      out.writeMapBegin(new MapHeader(Protocol.STRING, Protocol.I32, 0));
      out.writeFieldStop();
      out.writeStructEnd();
      field(out, Protocol.BOOL, 49); // the field id after the nested struct follows on from 48
      out.writeBool(true);
      out.writeFieldStop();
      out.writeStructEnd();
    });
    // The first field's id is 1 after 0, which uses the short header, and the test expects its
    // first byte to be above 16. The long-header case in the factory test below gives 16 or less.
    assertTrue(bytes[0] > 16);

    Protocol in = decoder(bytes);
    in.readStructBegin();
    assertField(in, Protocol.BOOL, 1);
    assertTrue(in.readBool());
    assertField(in, Protocol.BOOL, 2);
    assertFalse(in.readBool());
    assertField(in, Protocol.BYTE, 3);
    assertEquals(-5, in.readByte());
    assertField(in, Protocol.I16, 40);
    assertEquals(-300, in.readI16());
    assertField(in, Protocol.I32, 41);
    assertEquals(Integer.MIN_VALUE, in.readI32());
    assertField(in, Protocol.I64, 42);
    assertEquals(Long.MAX_VALUE, in.readI64());
    assertField(in, Protocol.DOUBLE, 43);
    assertEquals(-2.5, in.readDouble(), 0.0);
    assertField(in, Protocol.STRING, 44);
    assertArrayEquals(new byte[] {0, -1}, in.readBinary());
    assertField(in, Protocol.MAP, 45);
    MapHeader map = in.readMapBegin();
    assertEquals(Protocol.I32, map.valueType);
    assertEquals("k\u00e9", in.readString());
    assertEquals(7, in.readI32());
    assertField(in, Protocol.SET, 46);
    assertEquals(Protocol.I64, in.readSetBegin().elemType);
    assertEquals(-1L, in.readI64());
    assertField(in, Protocol.LIST, 47);
    ListHeader list = in.readListBegin();
    assertEquals(Protocol.BOOL, list.elemType);
    Boolean[] flagsBack = new Boolean[list.size];
    for (int i = 0; i < list.size; i++) {
      flagsBack[i] = in.readBool();
    }
    assertArrayEquals(flags, flagsBack);
    assertField(in, Protocol.STRUCT, 48);
    in.readStructBegin();
    assertField(in, Protocol.MAP, 1);
    assertEquals(0, in.readMapBegin().size);
    // The nested struct's end shows up as a header of type STOP.
    assertField(in, Protocol.STOP, 0);
    in.readStructEnd();
    // Field 49 decodes correctly after the nested struct, which shows the reader restored the
    // outer struct's last id.
    assertField(in, Protocol.BOOL, 49);
    assertTrue(in.readBool());
    assertField(in, Protocol.STOP, 0);
  }

  @Test
  public void readersRefuseWhatIsNotTheirEncoding() {
    // 0x0e: no compact type has the number 14.
    assertThrows(ProtocolException.class, () -> decoder(new byte[] {0x1e}).readFieldBegin());
    // A string longer than the bytes that are left.
    assertThrows(ProtocolException.class, () -> decoder(new byte[] {0x40, 'a'}).readString());
  }

  /**
   * Encodes an outer struct holding a map from string to a list of IdEntry, a set of doubles and
   * three small fields, followed by one I32 after the struct's end.
   */
  private static final Writes NESTED = out -> {
    out.writeStructBegin();
    field(out, Protocol.MAP, 1);
    out.writeMapBegin(new MapHeader(Protocol.STRING, Protocol.LIST, 1));
    out.writeString("key");
    out.writeListBegin(new ListHeader(Protocol.STRUCT, 1));
    // The innermost struct, written with default values.
    new IdEntry().write(out);
    field(out, Protocol.SET, 2);
    out.writeSetBegin(new SetHeader(Protocol.DOUBLE, 2));
    out.writeDouble(1.0);
    out.writeDouble(2.0);
    field(out, Protocol.BOOL, 3);
    out.writeBool(false);
    field(out, Protocol.BYTE, 4);
    out.writeByte((byte) 1);
    field(out, Protocol.I16, 5);
    out.writeI16((short) 1);
    out.writeFieldStop();
    out.writeStructEnd();
    // This trailing value sits outside the struct, so reading 99 afterwards proves the skip
    // consumed exactly the struct.
    out.writeI32(99);
  };

  @Test
  public void skipperSkipsNestedValuesAndStopsAtTheDepthLimit() throws Exception {
    Protocol in = decoder(encode(NESTED));
    ThriftSkipper.skipType(in, Protocol.STRUCT);
    assertEquals(99, in.readI32());

    // struct > map > list > struct > the entry's fields: five levels, each value taking one.
    ThriftSkipper.skipValue(decoder(encode(NESTED)), Protocol.STRUCT, 5);
    // With one level fewer than the nesting needs, the skipper throws instead of descending
    // further.
    assertThrows(ProtocolException.class,
        () -> ThriftSkipper.skipValue(decoder(encode(NESTED)), Protocol.STRUCT, 4));
  }

  @Test
  public void structsSkipFieldsTheyDoNotKnow() throws Exception {
    byte[] bytes = encode(out -> {
      out.writeStructBegin();
      field(out, Protocol.LIST, 9);
      out.writeListBegin(new ListHeader(Protocol.STRING, 1));
      out.writeString("unknown");
      field(out, Protocol.STRING, 1); // known id, written after the unknown one
      out.writeString("id-1");
      field(out, Protocol.I32, 2); // known id, other type
      out.writeI32(5);
      out.writeFieldStop();
      out.writeStructEnd();
    });
    // Field 9 is unknown and skipped, field 1 is taken, the mistyped field 2 leaves the timestamp
    // at 0, and the signature is never sent.
    IdEntry entry = new IdEntry();
    new Deserializer().deserialize(entry, bytes);
    assertEquals("id-1", entry.getIdentity());
    assertEquals(0L, entry.getTimestamp());
    assertNull(entry.getSignature());
  }

  @Test
  public void guessProtocolFactoryTellsCompactFromOtherEncodings() throws Exception {
    // A fallback factory that returns null. The checks compare by identity, so it never has to
    // produce a protocol.
    ProtocolFactory fallback = transport -> null;
    // Real Serializer output must be recognised as compact.
    byte[] shortHeader = new Serializer().serialize(new IdEntry());
    assertTrue(ThriftSkipper.guessProtocolFactory(shortHeader, fallback) instanceof CompactProtocol.Factory);

    // Field id 100 is far past 0, forcing the long header, whose first byte is 16 or less. The
    // guess must still say compact.
    byte[] longHeader = encode(out -> {
      out.writeStructBegin();
      field(out, Protocol.I32, 100);
    });
    assertTrue(longHeader[0] <= 16);
    assertTrue(ThriftSkipper.guessProtocolFactory(longHeader, fallback) instanceof CompactProtocol.Factory);

    // A field header of the plain binary encoding: type byte, then the id as two bytes.
    assertSame(fallback, ThriftSkipper.guessProtocolFactory(new byte[] {Protocol.I32, 0, 1}, fallback));
    // A lone STOP byte is not taken as compact either.
    assertSame(fallback, ThriftSkipper.guessProtocolFactory(new byte[] {Protocol.STOP}, fallback));
  }
}
