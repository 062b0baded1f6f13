/*
 * Checks that RequestStats and SessionTracker write into one default preferences file. It starts
 * empty, a save and a session end leave four keys, a second lookup sees the same contents, and a
 * file with another name stays separate.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferenceHelperTest {
  private final Context context = TestSupport.app();

  @Test
  public void theDefaultPreferencesAreOneFileThatThePartsShare() {
    SharedPreferences prefs = PreferenceHelper.getDefaultPreferences(context);
    assertTrue(prefs.getAll().isEmpty());
    new RequestStats(context).save();
    new SessionTracker().endSession(context);
    // Four keys in total come from the two writers, so a change in what either of them saves
    // changes this count.
    assertEquals(4, prefs.getAll().size());
    assertTrue(PreferenceHelper.getDefaultPreferences(context).getAll().equals(prefs.getAll()));
    assertTrue(PreferenceHelper.getPreferences(context, "other").getAll().isEmpty());
  }
}
