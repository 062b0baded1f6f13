/*
 * Holds a status, an optional message and an optional IdInfo body and encodes them as struct
 * fields 1, 2 and 3. The body is written and read as a nested struct inside this one.
 */
package app.device;

/**
 * The report server's reply: a status (1 accepted), a message, and the ids it hands out.
 */
public class ParsedResponse implements Struct {
  /**
   * Public, written on every write, and left unchanged when the data has no field 1.
   */
  public int status;
  private String message;
  private IdInfo body;

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public IdInfo getBody() {
    return body;
  }

  public void setBody(IdInfo body) {
    this.body = body;
  }

  @Override
  public void write(Protocol out) throws ProtocolException {
    out.writeStructBegin();
    out.writeFieldBegin(new FieldHeader(Protocol.I32, (short) 1));
    out.writeI32(status);
    out.writeFieldEnd();
    if (message != null) {
      out.writeFieldBegin(new FieldHeader(Protocol.STRING, (short) 2));
      out.writeString(message);
      out.writeFieldEnd();
    }
    // Null parts are left out rather than written empty.
    if (body != null) {
      out.writeFieldBegin(new FieldHeader(Protocol.STRUCT, (short) 3));
      body.write(out);
      out.writeFieldEnd();
    }
    out.writeFieldStop();
    out.writeStructEnd();
  }

  @Override
  public void read(Protocol in) throws ProtocolException {
    in.readStructBegin();
    for (FieldHeader field = in.readFieldBegin(); field.type != Protocol.STOP; field = in.readFieldBegin()) {
      if (field.id == 1 && field.type == Protocol.I32) {
        status = in.readI32();
      } else if (field.id == 2 && field.type == Protocol.STRING) {
        message = in.readString();
      } else if (field.id == 3 && field.type == Protocol.STRUCT) {
        // A new IdInfo is built for each field 3, so a reused response never mixes old ids with
        // new ones.
        body = new IdInfo();
        body.read(in);
      } else {
        ThriftSkipper.skipType(in, field.type);
      }
      in.readFieldEnd();
    }
    in.readStructEnd();
  }
}
