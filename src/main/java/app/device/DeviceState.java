/*
 * Holds two int counter deltas and encodes them as struct fields 1 and 2 through any Protocol.
 * write always emits both fields. read assigns only the fields it finds and leaves the others at
 * their current values.
 */
package app.device;

/**
 * How much the app's two per-uid traffic counters grew since the previous reading.
 */
public class DeviceState implements Struct {
  private int firstCounterDelta;
  private int secondCounterDelta;

  public int getFirstCounterDelta() {
    return firstCounterDelta;
  }

  public void setFirstCounterDelta(int firstCounterDelta) {
    this.firstCounterDelta = firstCounterDelta;
  }

  public int getSecondCounterDelta() {
    return secondCounterDelta;
  }

  public void setSecondCounterDelta(int secondCounterDelta) {
    this.secondCounterDelta = secondCounterDelta;
  }

  @Override
  public void write(Protocol out) throws ProtocolException {
    out.writeStructBegin();
    // These ids must match the ones read() tests; with the compact encoding both fields are
    // written with delta 1.
    out.writeFieldBegin(new FieldHeader(Protocol.I32, (short) 1));
    out.writeI32(firstCounterDelta);
    out.writeFieldEnd();
    out.writeFieldBegin(new FieldHeader(Protocol.I32, (short) 2));
    out.writeI32(secondCounterDelta);
    out.writeFieldEnd();
    out.writeFieldStop();
    out.writeStructEnd();
  }

  @Override
  public void read(Protocol in) throws ProtocolException {
    in.readStructBegin();
    // Reads header after header until the STOP header, so the fields may arrive in any order.
    for (FieldHeader field = in.readFieldBegin(); field.type != Protocol.STOP; field = in.readFieldBegin()) {
      if (field.id == 1 && field.type == Protocol.I32) {
        firstCounterDelta = in.readI32();
      } else if (field.id == 2 && field.type == Protocol.I32) {
        secondCounterDelta = in.readI32();
      } else {
        // A field with another id or an unexpected type is consumed by ThriftSkipper, which keeps
        // the stream aligned on the next header.
        ThriftSkipper.skipType(in, field.type);
      }
      in.readFieldEnd();
    }
    in.readStructEnd();
  }
}
