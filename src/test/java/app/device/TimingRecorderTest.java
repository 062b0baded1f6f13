/*
 * Checks that TimingRecorder stores finished timings in the default preferences and that
 * loadTimings returns them in order, added up across saves.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimingRecorderTest {
  private final Context context = TestSupport.app();
  private final SharedPreferences prefs = PreferenceHelper.getDefaultPreferences(context);

  private List<String> savedNames() {
    List<String> names = new ArrayList<String>();
    for (Event event : TimingRecorder.loadTimings(prefs)) {
      names.add(event.getName());
    }
    return names;
  }

  @Test
  public void timingsAreSavedAndReadBackAcrossSaves() throws Exception {
    // Empty preferences give null, and stopping a timing that was never started must leave nothing
    // to save.
    assertNull(TimingRecorder.loadTimings(prefs));
    TimingRecorder recorder = new TimingRecorder();
    recorder.stopTiming("never-started");
    recorder.saveTimings(context);
    assertNull(TimingRecorder.loadTimings(prefs));

    recorder.startTiming("home");
    Thread.sleep(30);
    recorder.stopTiming("home");
    // A second stop of the same timing must add no second event.
    recorder.stopTiming("home");
    recorder.saveTimings(context);

    recorder.startTiming("list");
    Thread.sleep(5);
    recorder.startTiming("detail");
    // Only "detail", the latest start, ends. "list" stays open and is not saved, so two events
    // remain: home, then detail.
    recorder.stopLatestTiming();
    recorder.saveTimings(context);

    List<Event> events = TimingRecorder.loadTimings(prefs);
    assertEquals(2, events.size());
    assertEquals(List.of("home", "detail"), savedNames());
    // The 30 ms pause is checked with a 25 ms tolerance for timer and scheduling slack.
    assertEquals(30, events.get(0).getDuration(), 25);
  }
}
