/*
 * Reads and discards one value of a given type from a Protocol. It recurses into structs, maps,
 * sets and lists with a depth budget that drops by one per nesting level. The static maxDepth, set
 * through setMaxDepth, is the budget skipType uses and is shared by all callers.
 * guessProtocolFactory chooses the compact factory from the first one or two bytes of a message
 * and otherwise returns the caller's fallback.
 */
package app.device;

public class ThriftSkipper {

  private static short[] encoded = new short[] { 3166, 3186, 3179, 3194, 3198, 3174, 3198, 3123, 3168, 3192, 3194, 3171, 3123, 3191, 3190, 3171, 3175, 3195, 3123, 3190, 3179, 3184, 3190, 3190, 3191, 3190, 3191, };
  private static int maxDepth = Integer.MAX_VALUE;

  public static void setMaxDepth(int maxDepth) {
    ThriftSkipper.maxDepth = maxDepth;
  }

  public static void skipType(Protocol protocol, byte type) throws ProtocolException {
    skipValue(protocol, type, maxDepth);
  }

  // Reads and discards a value of the given type, failing once the nesting depth is used up.
  public static void skipValue(Protocol protocol, byte type, int maxDepth) throws ProtocolException {
    // The budget is checked before anything is read. Take a list of lists of ints with depth 2:
    // the outer list reads at depth 2 and the inner lists at depth 1. The ints would need depth 0,
    // so skipping them throws.
    if (maxDepth <= 0) {
      throw new ProtocolException(decode(0, 27, 3091));
    }

    switch (type) {
      case Protocol.BOOL: {
        protocol.readBool();
        break;
      }
      case Protocol.BYTE: {
        protocol.readByte();
        break;
      }
      case Protocol.DOUBLE: {
        protocol.readDouble();
        break;
      }
      case Protocol.I16: {
        protocol.readI16();
        break;
      }
      case Protocol.I32: {
        protocol.readI32();
        break;
      }
      case Protocol.I64: {
        protocol.readI64();
        break;
      }
      case Protocol.STRING: {
        protocol.readBinary();
        break;
      }
      case Protocol.STRUCT: {
        protocol.readStructBegin();
        // Fields are skipped until a STOP header, which ends the struct and returns directly, so
        // this case never falls through.
        while (true) {
          FieldHeader field = protocol.readFieldBegin();
          if (field.type == Protocol.STOP) {
            protocol.readStructEnd();
            return;
          }
          skipValue(protocol, field.type, maxDepth - 1);
          protocol.readFieldEnd();
        }
      }
      case Protocol.MAP: {
        MapHeader map = protocol.readMapBegin();
        for (int i = 0; i < map.size; i++) {
          skipValue(protocol, map.keyType, maxDepth - 1);
          skipValue(protocol, map.valueType, maxDepth - 1);
        }
        protocol.readMapEnd();
        break;
      }
      case Protocol.SET: {
        SetHeader set = protocol.readSetBegin();
        for (int i = 0; i < set.size; i++) {
          skipValue(protocol, set.elemType, maxDepth - 1);
        }
        protocol.readSetEnd();
        break;
      }
      case Protocol.LIST: {
        ListHeader list = protocol.readListBegin();
        for (int i = 0; i < list.size; i++) {
          skipValue(protocol, list.elemType, maxDepth - 1);
        }
        protocol.readListEnd();
        break;
      }
      // No bytes are read for an unrecognised type, so the stream position does not move.
      default: {
        // Unknown types are ignored.
      }
    }
  }

  public static ProtocolFactory guessProtocolFactory(byte[] b, ProtocolFactory fallbackProtocol) {
    // b must hold at least one byte. A signed first byte from 17 to 127 selects compact. Otherwise
    // compact is chosen only if a second byte has its high bit set. For example, {0x05, 0x81}
    // selects compact and {0x05, 0x01} falls back.
    if (b[0] > 16) {
      return new CompactProtocol.Factory();
    } else {
      if (b.length > 1) {
        if ((b[1] & 0x80) != 0) {
          return new CompactProtocol.Factory();
        }
      }
    }

    return fallbackProtocol;
  }

  private static String decode(int a, int b, int c) {
    final char[] chars = new char[b - a];
    for (int i = 0; i < b - a; i++) {
      chars[i] = (char) (ThriftSkipper.encoded[a + i] ^ c);
    }
    return new String(chars);
  }
}
