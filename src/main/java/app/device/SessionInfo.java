/*
 * Holds a session record that encodes and decodes itself as a struct with numbered fields 1 to 7:
 * the id, the start and end times, the duration, a location list, the device state and an event
 * list. write emits a reference field only when it is set, but always writes the three longs. read
 * loops over field headers until the stop marker, fills each field whose id and type both match,
 * and skips the rest. Bytes from a writer with extra or differently typed fields therefore still
 * decode, and a write, read, write round trip gives identical bytes.
 */
package app.device;

import java.util.ArrayList;
import java.util.List;

/**
 * One finished session as it is reported: its id, times, locations, traffic and page timings.
 */
public class SessionInfo implements Struct {
  private String sessionId;
  private long startTime;
  private long endTime;
  /**
   * The duration is stored on its own, and nothing here derives it from the start and end times,
   * so a caller sets all three.
   */
  private long duration;
  private List<LocationInfo> locations;
  private DeviceState deviceState;
  private List<Event> events;

  public String getSessionId() {
    return sessionId;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public void setEndTime(long endTime) {
    this.endTime = endTime;
  }

  public long getDuration() {
    return duration;
  }

  public void setDuration(long duration) {
    this.duration = duration;
  }

  public boolean hasLocations() {
    return locations != null;
  }

  /**
   * Appends to the existing list and creates none, so a list must first come from setLocations or
   * read. hasLocations tells whether one exists.
   */
  public void addLocation(LocationInfo location) {
    locations.add(location);
  }

  public void setLocations(List<LocationInfo> locations) {
    this.locations = locations;
  }

  public DeviceState getDeviceState() {
    return deviceState;
  }

  public void setDeviceState(DeviceState deviceState) {
    this.deviceState = deviceState;
  }

  public List<Event> getEvents() {
    return events;
  }

  public void setEvents(List<Event> events) {
    this.events = events;
  }

  @Override
  public void write(Protocol out) throws ProtocolException {
    out.writeStructBegin();
    // A null field is left out entirely rather than written empty, so read leaves it null on the
    // other side.
    if (sessionId != null) {
      out.writeFieldBegin(new FieldHeader(Protocol.STRING, (short) 1));
      out.writeString(sessionId);
      out.writeFieldEnd();
    }
    // The three times are primitives and are always written, as zero when never set.
    out.writeFieldBegin(new FieldHeader(Protocol.I64, (short) 2));
    out.writeI64(startTime);
    out.writeFieldEnd();
    out.writeFieldBegin(new FieldHeader(Protocol.I64, (short) 3));
    out.writeI64(endTime);
    out.writeFieldEnd();
    out.writeFieldBegin(new FieldHeader(Protocol.I64, (short) 4));
    out.writeI64(duration);
    out.writeFieldEnd();
    if (locations != null) {
      out.writeFieldBegin(new FieldHeader(Protocol.LIST, (short) 5));
      // The list header carries the element type and the count, so read knows how many
      // LocationInfo structs follow.
      out.writeListBegin(new ListHeader(Protocol.STRUCT, locations.size()));
      for (LocationInfo location : locations) {
        location.write(out);
      }
      out.writeListEnd();
      out.writeFieldEnd();
    }
    if (deviceState != null) {
      out.writeFieldBegin(new FieldHeader(Protocol.STRUCT, (short) 6));
      deviceState.write(out);
      out.writeFieldEnd();
    }
    if (events != null) {
      out.writeFieldBegin(new FieldHeader(Protocol.LIST, (short) 7));
      out.writeListBegin(new ListHeader(Protocol.STRUCT, events.size()));
      for (Event event : events) {
        event.write(out);
      }
      out.writeListEnd();
      out.writeFieldEnd();
    }
    // The stop marker ends the field list, and read's loop only exits when it sees it.
    out.writeFieldStop();
    out.writeStructEnd();
  }

  @Override
  public void read(Protocol in) throws ProtocolException {
    in.readStructBegin();
    // Fields may arrive in any order, and each header is matched on both its id and its expected
    // type.
    for (FieldHeader field = in.readFieldBegin(); field.type != Protocol.STOP; field = in.readFieldBegin()) {
      if (field.id == 1 && field.type == Protocol.STRING) {
        sessionId = in.readString();
      } else if (field.id == 2 && field.type == Protocol.I64) {
        startTime = in.readI64();
      } else if (field.id == 3 && field.type == Protocol.I64) {
        endTime = in.readI64();
      } else if (field.id == 4 && field.type == Protocol.I64) {
        duration = in.readI64();
      } else if (field.id == 5 && field.type == Protocol.LIST) {
        ListHeader list = in.readListBegin();
        // A fresh list replaces any earlier one, so if field 5 appears twice only the last list is
        // kept.
        locations = new ArrayList<LocationInfo>();
        for (int i = 0; i < list.size; i++) {
          LocationInfo location = new LocationInfo();
          location.read(in);
          locations.add(location);
        }
        in.readListEnd();
      } else if (field.id == 6 && field.type == Protocol.STRUCT) {
        deviceState = new DeviceState();
        deviceState.read(in);
      } else if (field.id == 7 && field.type == Protocol.LIST) {
        ListHeader list = in.readListBegin();
        events = new ArrayList<Event>();
        for (int i = 0; i < list.size; i++) {
          Event event = new Event();
          event.read(in);
          events.add(event);
        }
        in.readListEnd();
      } else {
        // An unknown id, or a known id with another type, is consumed whole so that the next
        // header is read from the right place.
        ThriftSkipper.skipType(in, field.type);
      }
      in.readFieldEnd();
    }
    in.readStructEnd();
  }
}
