/*
 * Reads two per-uid counters for this app through reflection and reports how much each grew since
 * the previous call. The last readings are stored in shared preferences on every call with
 * positive values, so deltas span consecutive calls, even across process restarts. The first call
 * only stores readings and returns null. Null is also returned for non-positive values or any
 * exception.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Method;

public class UidCounterTracker {

    public static DeviceState readCounterDelta(Context context) {

        String firstKey = decodeString(0, 4, 6885);
        String secondKey = decodeString(4, 8, 4906);
        String logTag = decodeString(8, 21, 839);
        String logMessage = decodeString(21, 57, 8481);

        try {
            DeviceState appDeviceState = new DeviceState();

            // Index 0 holds the first counter and index 1 the second.
            long[] app = readUidCounters(context);
            if (app[0] > 0 && app[1] > 0) {
                SharedPreferences prefs = PreferenceHelper.getDefaultPreferences(context);
                // A default of -1 marks that no earlier reading exists.
                long previousSecond = prefs.getLong(secondKey, -1);
                long previousFirst = prefs.getLong(firstKey, -1);
                // New readings are saved before the comparison, so the next call measures from now
                // even when this one returns null.
                prefs.edit()
                        .putLong(secondKey, app[1])
                        .putLong(firstKey, app[0])
                        .commit();
                if (previousSecond > 0 && previousFirst > 0) {
                    app[0] -= previousFirst;
                    app[1] -= previousSecond;
                    // E.g. stored 500 and 200, now 800 and 260, giving deltas 300 and 60; a
                    // counter that did not grow gives null, with the new readings already saved.
                    if (app[0] > 0 && app[1] > 0) {
                        // The cast to int keeps only the low 32 bits of the delta.
                        appDeviceState.setFirstCounterDelta((int) app[0]);
                        appDeviceState.setSecondCounterDelta((int) app[1]);

                        return appDeviceState;
                    }
                }
            }
        } catch (Exception e) {
            // Reflection errors and any other exception end here with a fixed tag and message,
            // then fall through to null.
            Logger.error(logTag, logMessage);
        }
        return null;
    }

    /**
     * Loads a class by name, finds two public methods taking an int, and invokes both statically
     * with a null receiver using this app's uid; the Long results are unboxed into the array.
     */
    private static long[] readUidCounters(Context context) throws Exception {
        // look up two static methods taking a uid by reflection and call them
        Class<?> counterClass = Class.forName(decodeString(57, 81, 513));
        Method firstUidMethod =
            counterClass.getMethod(decodeString(81, 94, 5022), int.class);
        Method secondUidMethod =
            counterClass.getMethod(decodeString(94, 107, 8984), int.class);
        int uid = context.getApplicationInfo().uid;
        // A null here makes the array access in readCounterDelta throw, which its catch turns into
        // a null result.
        if (uid == -1) return null;
        Long firstValue = (Long) firstUidMethod.invoke(null, uid);
        Long secondValue = (Long) secondUidMethod.invoke(null, uid);
        return new long[]{firstValue, secondValue};

    }

    /**
     * Builds a string of length end minus start by XOR-ing each table element in that range with
     * mask.
     */
    private static String decodeString(int start, int end, int mask) {
        char[] chars = new char[(end - start)];
        for (int j = 0; j < end - start; j++) {
            chars[j] = (char) (encodedChars[start + j] ^ mask);
        }
        return new String(chars);
    }

    private static short[] encodedChars = new short[]{
        6785, 6795, 6801, 6807, 4959, 4954, 4958, 4952, 778, 808, 805, 804, 811,
        814, 804, 812, 774, 800, 802, 809, 819, 8530, 8517, 8522, 8449, 8525, 8516, 8530, 8530, 8449, 8533, 8521, 8512, 8527, 8449, 8467, 8463, 8467, 8449,
        8521, 8512, 8530, 8449, 8518, 8516, 8533, 8449, 8527, 8526, 8449, 8533, 8531, 8512, 8519, 8519, 8520, 8514, 608, 623, 613, 627, 622, 616, 613, 559,
        623, 612, 629, 559, 597, 627, 608, 615, 615, 616, 610, 594, 629, 608, 629, 626, 5113, 5115, 5098, 5067, 5111, 5114, 5068, 5094, 5084, 5095, 5098,
        5115, 5101, 9087, 9085, 9068, 9037, 9073, 9084, 9036, 9056, 9050, 9057, 9068, 9085, 9067, 436, 433, 437, 435, 5452, 5446, 5468, 5466};

    private static String unusedTextOne = decodeString(107, 111, 449);
    private static String unusedTextTwo = decodeString(111, 115, 5416);
}
