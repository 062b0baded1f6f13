/*
 * Keeps the current analytics session in the default shared preferences and packs the previous
 * session into a report when a new one starts. startSession asks isNewSession whether enough time
 * has passed since the stored timestamps. If so, createSession makes a new id and calls
 * loadSession to gather and clear the stored session along with location, device-state and timing
 * data. It then hands the result to ReportQueue. endSession records end times that later starts
 * and loads read, and every edit is written with a synchronous commit.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.analytics.AnalyticsConfig;

import java.util.Arrays;
import java.util.List;

public class SessionTracker {

    /**
     * Encoded character data for decodeString; each preference key and log text in the class is a
     * slice of it, read with its own key.
     */
    private static short[] encodedTable = new short[]{7283, 7245, 7265, 7270, 7283, 7264, 7270, 7245, 7270, 7291, 7295, 7287, 4799, 4737,
            4795, 4784, 4794, 4737, 4778, 4791, 4787, 4795, 5893, 5907, 5893, 5893, 5919, 5913, 5912, 5929, 5919, 5906,
            6330, 6316, 6330, 6330, 6304, 6310, 6311, 6294, 6330, 6333, 6312, 6331, 6333, 6294, 6333, 6304, 6308, 6316,
            2515, 2501, 2515, 2515, 2505, 2511, 2510, 2559, 2501, 2510, 2500, 2559, 2516, 2505, 2509, 2501, 6297, 6287,
            6297, 6297, 6275, 6277, 6276, 6325, 6297, 6302, 6283, 6296, 6302, 6325, 6302, 6275, 6279, 6287, 2702, 2712,
            2702, 2702, 2708, 2706, 2707, 2722, 2712, 2707, 2713, 2722, 2697, 2708, 2704, 2712, 3936, 3958, 3936, 3936,
            3962, 3964, 3965, 3916, 3962, 3959, 4011, 3989, 4025, 4030, 4011, 4024, 4030, 3989, 4030, 4003, 4007, 4015,
            9051, 9061, 9055, 9044, 9054, 9061, 9038, 9043, 9047, 9055, 1009, 1011, 996, 1017, 998, 1017, 996, 1017,
            1013, 995, 1893, 1883, 1911, 1904, 1893, 1910, 1904, 1883, 1904, 1901, 1897, 1889, 5708, 5746, 5704, 5699,
            5705, 5746, 5721, 5700, 5696, 5704, 2424, 2394, 2391, 2390, 2393, 2396, 2390, 2398, 2420, 2386, 2384, 2395,
            2369, 2262, 2263, 2283, 2268, 2250, 2252, 2260, 2268, 2201, 2266, 2264, 2261, 2261, 2268, 2269, 2201, 2267,
            2268, 2271, 2262, 2251, 2268, 2201, 2262, 2263, 2281, 2264, 2252, 2250, 2268, 5869, 5883, 5869, 5869, 5879,
            5873, 5872, 5825, 5879, 5882, 27, 13, 27, 27, 1, 7, 6, 55, 27, 28, 9, 26, 28, 55, 28, 1, 5, 13, 2764, 2778,
            2764, 2764, 2774, 2768, 2769, 2784, 2778, 2769, 2779, 2784, 2763, 2774, 2770, 2778, 3065, 3016, 3016, 3027,
            3037, 3009, 2968, 3025, 3019, 2968, 3030, 3021, 3028, 3028, 2968, 3031, 3018, 2968, 3037, 3029, 3016, 3020,
            3009, 2964, 2968, 3048, 3028, 3037, 3033, 3019, 3037, 2968, 3035, 3024, 3037, 3035, 3027, 2968, 3065, 3030,
            3036, 3018, 3031, 3025, 3036, 3061, 3033, 3030, 3025, 3038, 3037, 3019, 3020, 2966, 3008, 3029, 3028, 8199,
            8229, 8232, 8233, 8230, 8227, 8233, 8225, 8203, 8237, 8239, 8228, 8254, 6770, 6741, 6720, 6739, 6741, 6657,
            6735, 6724, 6742, 6657, 6738, 6724, 6738, 6738, 6728, 6734, 6735, 6683, 6657, 3090, 3076, 3090, 3090, 3080,
            3086, 3087, 3134, 3080, 3077, 1220, 1273, 1269, 1252, 1263, 1253, 1185, 1250, 1268, 1267, 1267, 1252, 1263,
            1269, 1185, 1266, 1252, 1266, 1266, 1256, 1262, 1263, 1211, 1185, 98, 92, 112, 119, 98, 113, 119, 92, 119,
            106, 110, 102, 8904, 8950, 8908, 8903, 8909, 8950, 8925, 8896, 8900, 8908, 3334, 3384, 3348, 3347, 3334,
            3349, 3347, 3384, 3347, 3342, 3338, 3330, 8624, 8594, 8607, 8606, 8593, 8596, 8606, 8598, 8636, 8602, 8600,
            8595, 8585, 7744, 7745, 7807, 7758, 7770, 7772, 7754, 7695, 7756, 7758, 7747, 7747, 7754, 7755, 7695, 7757,
            7754, 7753, 7744, 7773, 7754, 7695, 7744, 7745, 7805, 7754, 7772, 7770, 7746, 7754, 54, 8, 50, 57, 51, 8,
            35, 62, 58, 50, 3722, 3740, 3722, 3722, 3728, 3734, 3735, 3750, 3740, 3735, 3741, 3750, 3725, 3728, 3732,
            3740, 9674, 9692, 9674, 9674, 9680, 9686, 9687, 9702, 9674, 9677, 9688, 9675, 9677, 9702, 9677, 9680, 9684,
            9692, 2998, 2976, 2998, 2998, 2988, 2986, 2987, 2970, 2976, 2987, 2977, 2970, 2993, 2988, 2984, 2976, 7544,
            7534, 7544, 7544, 7522, 7524, 7525, 7508, 7522, 7535, 8785, 8787, 8772, 8793, 8774, 8793, 8772, 8793, 8789,
            8771};

    private final String unusedLabel = decodeString(0, 12, 7186);
    private final String unusedTag = decodeString(12, 22, 4830);

    private static String unusedText = decodeString(477, 495, 9657);
    private static String unusedKey = decodeString(495, 511, 3013);
    private static String unusedField = decodeString(511, 521, 7435);
    private static String unusedValue = decodeString(521, 531, 8752);

    /**
     * Returns null when no session id is stored. Otherwise it builds a SessionInfo from the stored
     * start and end times, the current location, the counter delta and the stored timings, then
     * clears the stored entries before returning.
     */
    public SessionInfo loadSession(Context context) {
        SharedPreferences prefs = PreferenceHelper.getDefaultPreferences(context);

        String sessionId = prefs.getString(decodeString(207, 217, 5790), null);
        if (sessionId == null) {
            return null;
        }

        long startTime = prefs.getLong(decodeString(217, 235, 104), 0);
        long endTime = prefs.getLong(decodeString(235, 251, 2751), 0);

        long duration = 0;
        // An end time of 0 leaves duration at 0. Otherwise start 1000 and end 61000 give 60000 ms,
        // and because of Math.abs an end more than a day before the start is also reset to 0.
        if (endTime != 0) {
            duration = endTime - startTime;
            // durations longer than one day are discarded
            if (Math.abs(duration) > 86400000L) {
                duration = 0;
            }
        }

        SessionInfo session = new SessionInfo();
        session.setSessionId(sessionId);
        session.setStartTime(startTime);
        session.setEndTime(endTime);
        session.setDuration(duration);

        // getLocation may return null; when it does not, indexes 0 and 1 become one LocationInfo
        // stamped with the current time, added to existing locations or put in a new one-element
        // list.
        double[] locations = AnalyticsConfig.getLocation();
        if (locations != null) {
            LocationInfo location = new LocationInfo(locations[0], locations[1], System.currentTimeMillis());
            if (session.hasLocations()) {
                session.addLocation(location);
            } else {
                session.setLocations(Arrays.asList(location));
            }
        }

        DeviceState deviceState = UidCounterTracker.readCounterDelta(context);
        if (deviceState != null) {
            session.setDeviceState(deviceState);
        }

        // Events are set only when the list is non-empty, so an empty list leaves the session's
        // events untouched.
        List<Event> events = TimingRecorder.loadTimings(prefs);
        if (events != null && events.size() > 0) {
            session.setEvents(events);
        }

        // Clearing comes after every read, so an exception earlier in this method leaves the
        // stored entries in place for a later call.
        clearStoredSession(prefs);
        return session;
    }

    /**
     * Removes five stored entries and overwrites a sixth with an empty string, all in one
     * synchronously committed edit.
     */
    private void clearStoredSession(SharedPreferences prefs) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(decodeString(66, 84, 6378));
        edit.remove(decodeString(84, 100, 2813));
        edit.remove(decodeString(100, 110, 3859));
        edit.remove(decodeString(110, 122, 4042));
        edit.remove(decodeString(122, 132, 9018));
        edit.putString(decodeString(132, 142, 912), "");
        edit.commit();
    }

    /**
     * Hex digest of the current time, the app key and the device identifier joined into one
     * string; a null app key throws RuntimeException before any digest is taken.
     */
    public String generateSessionId(Context context) {
        String deviceID = DeviceInfo.getDeviceIdentifier(context);
        String appkey = AnalyticsConfig.getAppkey(context);
        long time = System.currentTimeMillis();
        if (appkey == null) {
            throw new RuntimeException(decodeString(251, 308, 3000));
        }
        return StringUtils.digestHex(time + appkey + deviceID);
    }

    /**
     * Either opens a new session or keeps the stored one, then writes the current time under one
     * key and 0 under another in a single commit.
     */
    public void startSession(Context context) {
        SharedPreferences prefs = PreferenceHelper.getDefaultPreferences(context);
        if (prefs == null) {
            return;
        }

        // createSession is reached only when isNewSession is true; otherwise the existing id is
        // read just for the log line.
        if (isNewSession(prefs)) {
            String sessionId = createSession(context, prefs);
            Logger.info(decodeString(308, 321, 8266), decodeString(321, 340, 6689) + sessionId);
        } else {
            String sessionId = prefs.getString(decodeString(340, 350, 3169), null);
            Logger.info(decodeString(308, 321, 8266), decodeString(350, 374, 1153) + sessionId);
        }

        SharedPreferences.Editor edit = prefs.edit();
        long now = System.currentTimeMillis();
        edit.putLong(decodeString(374, 386, 3), now);
        edit.putLong(decodeString(386, 396, 8873), 0);
        edit.commit();
    }

    /**
     * If the stored start value is 0 and ACTIVITY_DURATION_OPEN is true, only an error is logged
     * and nothing is written. Otherwise the start value is reset to 0 and the current time is
     * stored under two more keys. With ACTIVITY_DURATION_OPEN false, a 0 start still takes the
     * write path.
     */
    public void endSession(Context context) {
        SharedPreferences prefs = PreferenceHelper.getDefaultPreferences(context);
        if (prefs == null) {
            return;
        }

        // The same key is read and then zeroed, so a second endSession with no startSession in
        // between finds 0.
        String key = decodeString(396, 408, 3431);
        long startTime = prefs.getLong(key, 0);

        if (startTime == 0 && AnalyticsConfig.ACTIVITY_DURATION_OPEN) {
            Logger.error(decodeString(408, 421, 8701), decodeString(421, 451, 7727));
        } else {
            long now = System.currentTimeMillis();

            SharedPreferences.Editor edit = prefs.edit();
            edit.putLong(key, 0);
            edit.putLong(decodeString(451, 461, 87), now);
            edit.putLong(decodeString(461, 477, 3833), now);
            edit.commit();
        }
    }

    /**
     * A session counts as new only when the stored end time is more than kContinueSessionMillis
     * ago, and this is checked only when the first timestamp is 0 or at least that old. With a
     * 30000 ms threshold, an end 40000 ms ago starts a new session and one 20000 ms ago continues
     * the old one. A timestamp newer than the threshold logs an error and returns false without
     * looking at the end time.
     */
    private boolean isNewSession(SharedPreferences prefs) {
        boolean result;

        long timestamp = prefs.getLong(decodeString(142, 154, 1796), 0);
        long endTime = prefs.getLong(decodeString(154, 164, 5677), 0);
        long now = System.currentTimeMillis();

        // A stored end time of 0 makes now - endTime the full epoch time in milliseconds.
        if (timestamp == 0 || now - timestamp >= AnalyticsConfig.kContinueSessionMillis) {
            result = now - endTime > AnalyticsConfig.kContinueSessionMillis;
        } else {
            Logger.error(decodeString(164, 177, 2357), decodeString(177, 207, 2233));
            result = false;
        }
        return result;
    }

    /**
     * loadSession runs before the new id and times are committed, so it works on the state the
     * previous session left.
     */
    private String createSession(Context context, SharedPreferences prefs) {
        ReportQueue reportQueue = ReportQueue.getInstance(context);
        String sessionId = generateSessionId(context);
        SessionInfo session = loadSession(context);

        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(decodeString(22, 32, 6006), sessionId);
        long now = System.currentTimeMillis();
        edit.putLong(decodeString(32, 50, 6345), now);
        edit.putLong(decodeString(50, 66, 2464), 0);
        edit.commit();

        // The queue is called even when there was no previous session, so sessions still queued
        // are sent.
        reportQueue.enqueue(session);
        return sessionId;
    }

    /**
     * Reads end - start entries from this class's table, XORing each with key; the ranges used in
     * this class reach up to index 530.
     */
    private static String decodeString(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (SessionTracker.encodedTable[start + i] ^ key);
        }
        return new String(chars);
    }

}
