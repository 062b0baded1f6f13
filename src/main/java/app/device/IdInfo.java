/*
 * Maps names to IdEntry structs and encodes the map as field 1, a history int as field 2 and an
 * optional checksum string as field 3. Each map value is written and read as a nested struct
 * through IdEntry's own methods.
 */
package app.device;

import java.util.HashMap;
import java.util.Map;

/**
 * The ids by name, with a history number and a checksum over both (IdCache.computeDigest).
 */
public class IdInfo implements Struct {
  /**
   * Never null. getEntries returns this live map, so changes made by callers appear in the next
   * write.
   */
  private Map<String, IdEntry> entries = new HashMap<String, IdEntry>();
  /**
   * Public as well as exposed through the getter and setter; both reach the same value.
   */
  public int history;
  private String checksum;

  public Map<String, IdEntry> getEntries() {
    return entries;
  }

  public int getHistory() {
    return history;
  }

  public void setHistory(int history) {
    this.history = history;
  }

  public String getChecksum() {
    return checksum;
  }

  public void setChecksum(String checksum) {
    this.checksum = checksum;
  }

  @Override
  public void write(Protocol out) throws ProtocolException {
    out.writeStructBegin();
    out.writeFieldBegin(new FieldHeader(Protocol.MAP, (short) 1));
    // The header's size must equal the number of pairs written, so the map must not change while
    // it is being written.
    out.writeMapBegin(new MapHeader(Protocol.STRING, Protocol.STRUCT, entries.size()));
    // HashMap iteration order is unspecified, so the same ids can encode in different byte orders.
    for (Map.Entry<String, IdEntry> entry : entries.entrySet()) {
      out.writeString(entry.getKey());
      entry.getValue().write(out);
    }
    out.writeMapEnd();
    out.writeFieldEnd();
    out.writeFieldBegin(new FieldHeader(Protocol.I32, (short) 2));
    out.writeI32(history);
    out.writeFieldEnd();
    if (checksum != null) {
      out.writeFieldBegin(new FieldHeader(Protocol.STRING, (short) 3));
      out.writeString(checksum);
      out.writeFieldEnd();
    }
    out.writeFieldStop();
    out.writeStructEnd();
  }

  @Override
  public void read(Protocol in) throws ProtocolException {
    in.readStructBegin();
    for (FieldHeader field = in.readFieldBegin(); field.type != Protocol.STOP; field = in.readFieldBegin()) {
      if (field.id == 1 && field.type == Protocol.MAP) {
        MapHeader map = in.readMapBegin();
        // A fresh map replaces the old one, so entries held before the read are dropped once field
        // 1 arrives.
        entries = new HashMap<String, IdEntry>();
        for (int i = 0; i < map.size; i++) {
          String name = in.readString();
          IdEntry entry = new IdEntry();
          // Each value is a nested struct, which saves and restores the protocol's field-id state
          // around itself.
          entry.read(in);
          // When a name appears twice, the entry read last wins.
          entries.put(name, entry);
        }
        in.readMapEnd();
      } else if (field.id == 2 && field.type == Protocol.I32) {
        history = in.readI32();
      } else if (field.id == 3 && field.type == Protocol.STRING) {
        checksum = in.readString();
      } else {
        ThriftSkipper.skipType(in, field.type);
      }
      in.readFieldEnd();
    }
    in.readStructEnd();
  }
}
