/*
 * Holds an id string, a timestamp and a signature string and encodes them as struct fields 1, 2
 * and 3. The two strings are optional and left out when null. The timestamp is always written.
 */
package app.device;

/**
 * One id with the time it was given and its signature (hex of IdCache.signEntry).
 */
public class IdEntry implements Struct {
  private String identity;
  private long timestamp;
  private String signature;

  public String getIdentity() {
    return identity;
  }

  public void setIdentity(String identity) {
    this.identity = identity;
  }

  /**
   * False both for a fresh entry and for one read from data that had no field 1.
   */
  public boolean hasIdentity() {
    return identity != null;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public String getSignature() {
    return signature;
  }

  public void setSignature(String signature) {
    this.signature = signature;
  }

  @Override
  public void write(Protocol out) throws ProtocolException {
    out.writeStructBegin();
    if (identity != null) {
      out.writeFieldBegin(new FieldHeader(Protocol.STRING, (short) 1));
      out.writeString(identity);
      out.writeFieldEnd();
    }
    // Written even when unset, as 0, so a reader cannot tell an unset timestamp from zero.
    out.writeFieldBegin(new FieldHeader(Protocol.I64, (short) 2));
    out.writeI64(timestamp);
    out.writeFieldEnd();
    // A null signature is skipped, so a round trip keeps null as null instead of turning it into
    // an empty string.
    if (signature != null) {
      out.writeFieldBegin(new FieldHeader(Protocol.STRING, (short) 3));
      out.writeString(signature);
      out.writeFieldEnd();
    }
    out.writeFieldStop();
    out.writeStructEnd();
  }

  @Override
  public void read(Protocol in) throws ProtocolException {
    in.readStructBegin();
    // Fields missing from the data leave the current values alone, so reading into a reused entry
    // can mix old and new values.
    for (FieldHeader field = in.readFieldBegin(); field.type != Protocol.STOP; field = in.readFieldBegin()) {
      if (field.id == 1 && field.type == Protocol.STRING) {
        identity = in.readString();
      } else if (field.id == 2 && field.type == Protocol.I64) {
        timestamp = in.readI64();
      } else if (field.id == 3 && field.type == Protocol.STRING) {
        signature = in.readString();
      } else {
        ThriftSkipper.skipType(in, field.type);
      }
      in.readFieldEnd();
    }
    in.readStructEnd();
  }
}
