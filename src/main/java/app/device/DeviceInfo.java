/*
 * Static helpers that read the device serial, the host app's version name and a device id. They
 * return null instead of throwing when the data is unavailable.
 */
package app.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

/**
 * Facts about the device and the host app.
 */
public class DeviceInfo {

  public static boolean hasPermission(Context context, String permission) {
    // checkCallingOrSelfPermission also counts a permission that this app itself holds, not only
    // one held by an IPC caller.
    return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  public static String getSerial(Context context) {
    // Below Android O the serial comes from the Build field. From O on, Build.getSerial needs
    // READ_PHONE_STATE, and without it null is returned.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return Build.SERIAL;
    }
    return hasPermission(context, Manifest.permission.READ_PHONE_STATE) ? Build.getSerial() : null;
  }

  public static String getVersionName(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }

  /**
   * The first non-empty id of the telephony, serial and storage providers, in that order.
   */
  public static String getDeviceIdentifier(Context context) {
    // All three providers are built up front and tried in array order.
    IdProvider[] providers = {
        new TelephonyIdProvider(context), new SerialIdProvider(context), new StorageIdProvider(context)};
    for (IdProvider provider : providers) {
      String id = provider.getId();
      // isEmpty counts both null and "" as missing, so the next provider is tried; the result is
      // null when all three fail.
      if (!TextUtils.isEmpty(id)) {
        return id;
      }
    }
    return null;
  }
}
