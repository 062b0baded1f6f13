/*
 * Parses in the constructor. A malformed record, or a missing or unconvertible element, throws
 * JSONException; for example, ["load",120] gives name load and duration 120.
 */
package app.device;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * An Event parsed from one record that TimingRecorder.saveTimings stored: a JSON array of the
 * timing's name and its duration.
 */
public class ParsedRecord extends Event {
  public ParsedRecord(String record) throws JSONException {
    JSONArray fields = new JSONArray(record);
    name = fields.getString(0);
    duration = fields.getLong(1);
  }
}
