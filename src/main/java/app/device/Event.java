/*
 * Holds a timing name and duration and encodes them as struct field 1 (string) and field 2 (i64).
 * The fields are protected so that subclasses such as ParsedRecord can set them directly.
 */
package app.device;

/**
 * A named page timing and its duration in milliseconds.
 */
public class Event implements Struct {
  protected String name;
  protected long duration;

  public String getName() {
    return name;
  }

  public long getDuration() {
    return duration;
  }

  @Override
  public void write(Protocol out) throws ProtocolException {
    out.writeStructBegin();
    // A null name is left out, and a reader then keeps its own name, which stays null in a fresh
    // Event.
    if (name != null) {
      out.writeFieldBegin(new FieldHeader(Protocol.STRING, (short) 1));
      out.writeString(name);
      out.writeFieldEnd();
    }
    out.writeFieldBegin(new FieldHeader(Protocol.I64, (short) 2));
    out.writeI64(duration);
    out.writeFieldEnd();
    out.writeFieldStop();
    out.writeStructEnd();
  }

  @Override
  public void read(Protocol in) throws ProtocolException {
    in.readStructBegin();
    for (FieldHeader field = in.readFieldBegin(); field.type != Protocol.STOP; field = in.readFieldBegin()) {
      if (field.id == 1 && field.type == Protocol.STRING) {
        name = in.readString();
      } else if (field.id == 2 && field.type == Protocol.I64) {
        duration = in.readI64();
      } else {
        // Unknown or mistyped fields are skipped, so the reader keeps working when new fields
        // appear.
        ThriftSkipper.skipType(in, field.type);
      }
      in.readFieldEnd();
    }
    in.readStructEnd();
  }
}
