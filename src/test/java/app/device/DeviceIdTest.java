/*
 * Robolectric tests of the device-id providers. Telephony and serial ids are returned only when
 * permission is granted, and the storage id also needs mounted storage.
 * DeviceInfo.getDeviceIdentifier returns the first non-null id among the providers. TestSupport
 * supplies two contexts, one granting permissions and one denying them.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {
  private final Context granted = TestSupport.withPermissions(true);
  private final Context denied = TestSupport.withPermissions(false);

  /**
   * Setting null here makes the telephony provider find no id, which lets the identifier test fall
   * through to the next provider.
   */
  private void setDeviceId(String id) {
    TelephonyManager telephony = (TelephonyManager) TestSupport.app().getSystemService(Context.TELEPHONY_SERVICE);
    shadowOf(telephony).setDeviceId(id);
  }

  @Test
  public void telephonyAndSerialIdsNeedTheirPermission() {
    setDeviceId("imei-1");
    ShadowBuild.setSerial("serial-1");

    assertEquals("imei-1", new TelephonyIdProvider(granted).getId());
    assertNull(new TelephonyIdProvider(denied).getId());
    assertEquals("serial-1", new SerialIdProvider(granted).getId());
    assertNull(new SerialIdProvider(denied).getId());
  }

  @Test
  public void storageIdNeedsPermissionAndMountedStorage() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    assertNull(new StorageIdProvider(denied).getId());
    // Granted and mounted, the id file that the code looks for does not exist here.
    assertNull(new StorageIdProvider(granted).getId());
    // Unmounted storage gives null even when permission is granted.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    assertNull(new StorageIdProvider(granted).getId());
  }

  @Test
  public void deviceIdentifierTakesTheFirstProviderWithAnId() {
    setDeviceId("imei-1");
    ShadowBuild.setSerial("serial-1");
    assertEquals("imei-1", DeviceInfo.getDeviceIdentifier(granted));

    // With no telephony id the serial comes next, and with permissions denied no provider answers,
    // so the identifier is null.
    setDeviceId(null);
    assertEquals("serial-1", DeviceInfo.getDeviceIdentifier(granted));
    assertNull(DeviceInfo.getDeviceIdentifier(denied));
  }
}
