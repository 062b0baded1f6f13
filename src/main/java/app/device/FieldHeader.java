/*
 * Immutable pair handed between struct code and Protocol for each field header.
 */
package app.device;

/**
 * A struct field's type (the type numbers of ThriftSkipper) and id.
 */
public class FieldHeader {
  public final byte type;
  public final short id;

  public FieldHeader(byte type, short id) {
    this.type = type;
    this.id = id;
  }
}
