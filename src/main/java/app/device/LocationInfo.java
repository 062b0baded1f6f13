/*
 * Holds a latitude, a longitude and a time and encodes them as struct fields 1 and 2 (doubles) and
 * field 3 (i64). All three are primitives, so all are always written, and a fresh instance holds
 * zeros.
 */
package app.device;

/**
 * A latitude and longitude and the time they were taken.
 */
public class LocationInfo implements Struct {
  private double latitude;
  private double longitude;
  private long time;

  /**
   * The no-argument form lets a reader create an instance first and then fill it through read.
   */
  public LocationInfo() {
  }

  public LocationInfo(double latitude, double longitude, long time) {
    this.latitude = latitude;
    this.longitude = longitude;
    this.time = time;
  }

  @Override
  public void write(Protocol out) throws ProtocolException {
    out.writeStructBegin();
    // With the compact encoding, each double takes one header byte plus 8 little-endian bytes.
    out.writeFieldBegin(new FieldHeader(Protocol.DOUBLE, (short) 1));
    out.writeDouble(latitude);
    out.writeFieldEnd();
    out.writeFieldBegin(new FieldHeader(Protocol.DOUBLE, (short) 2));
    out.writeDouble(longitude);
    out.writeFieldEnd();
    out.writeFieldBegin(new FieldHeader(Protocol.I64, (short) 3));
    out.writeI64(time);
    out.writeFieldEnd();
    out.writeFieldStop();
    out.writeStructEnd();
  }

  @Override
  public void read(Protocol in) throws ProtocolException {
    in.readStructBegin();
    // Only exact id and type matches are assigned; anything else is skipped.
    for (FieldHeader field = in.readFieldBegin(); field.type != Protocol.STOP; field = in.readFieldBegin()) {
      if (field.id == 1 && field.type == Protocol.DOUBLE) {
        latitude = in.readDouble();
      } else if (field.id == 2 && field.type == Protocol.DOUBLE) {
        longitude = in.readDouble();
      } else if (field.id == 3 && field.type == Protocol.I64) {
        time = in.readI64();
      } else {
        ThriftSkipper.skipType(in, field.type);
      }
      in.readFieldEnd();
    }
    in.readStructEnd();
  }
}
