package app.device;

public class ThriftSkipper {

  private static short[] encoded = new short[] { 3166, 3186, 3179, 3194, 3198, 3174, 3198, 3123, 3168, 3192, 3194, 3171, 3123, 3191, 3190, 3171, 3175, 3195, 3123, 3190, 3179, 3184, 3190, 3190, 3191, 3190, 3191, };
  private static int maxDepth = Integer.MAX_VALUE;

  public static void setMaxDepth(int maxDepth) {
    ThriftSkipper.maxDepth = maxDepth;
  }

  public static void skipType(Protocol iProtocol, byte type) throws ProtocolException {
    skipValue(iProtocol, type, maxDepth);
  }

  // Reads and discards a value of the given type, failing once the nesting depth is used up.
  public static void skipValue(Protocol iProtocol, byte type, int maxDepth) throws ProtocolException {
    if (maxDepth <= 0) {
      throw new ProtocolException(decode(0, 27, 3091));
    }

    switch (type) {
      case 2: {
        iProtocol.readBool();
        break;
      }
      case 3: {
        iProtocol.readByte();
        break;
      }
      case 4: {
        iProtocol.readDouble();
        break;
      }
      case 6: {
        iProtocol.readI16();
        break;
      }
      case 8: {
        iProtocol.readI32();
        break;
      }
      case 10: {
        iProtocol.readI64();
        break;
      }
      case 11: {
        iProtocol.readBinary();
        break;
      }
      case 12: {
        iProtocol.readStructBegin();
        while (true) {
          FieldHeader field = iProtocol.readFieldBegin();
          if (field.type == 0) {
            iProtocol.readStructEnd();
            return;
          }
          byte t = field.type;
          try {
            skipValue(iProtocol, t, maxDepth - 1);
          } catch (ProtocolException e) {
            throw e;
          }
          iProtocol.readFieldEnd();
        }
      }
      case 13: {
        MapHeader map = iProtocol.readMapBegin();
        for (int i = 0; i < map.size; i++) {
          skipValue(iProtocol, map.keyType, maxDepth - 1);
          skipValue(iProtocol, map.valueType, maxDepth - 1);
        }
        iProtocol.readMapEnd();
        break;
      }
      case 14: {
        SetHeader set = iProtocol.readSetBegin();
        for (int i = 0; i < set.size; i++) {
          skipValue(iProtocol, set.elemType, maxDepth - 1);
        }
        iProtocol.readSetEnd();
        break;
      }
      case 15: {
        ListHeader list = iProtocol.readListBegin();
        for (int i = 0; i < list.size; i++) {
          skipValue(iProtocol, list.elemType, maxDepth - 1);
        }
        iProtocol.readListEnd();
        break;
      }
      default: {
        // Unknown types are ignored.
      }
    }
  }

  public static ProtocolFactory checkVersion(byte[] b, ProtocolFactory fallbackProtocol) {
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
      chars[i] = (char) ((int) ThriftSkipper.encoded[a + i] ^ c);
    }
    return new String(chars);
  }
}
