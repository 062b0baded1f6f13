/*
 * Hands out private-mode SharedPreferences from a Context, either under a name the caller gives or
 * under a default name that decodeString rebuilds from encodedTable on each call.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Helper class for preferences.
 */
public class PreferenceHelper {

    private static short[] encodedTable = new short[]{
            8413, 8389, 8397, 8390, 8399,
            8439, 8399, 8397, 8390, 8397,
            8410, 8393, 8388, 8439, 8395,
            8391, 8390, 8398, 8385, 8399,
            8971, 8979, 8987, 8976, 8985,
            8993, 8985, 8987, 8976, 8987,
            8972, 8991, 8978, 8993, 8989,
            8977, 8976, 8984, 8983, 8985
    };

    private static String unusedName = decodeString(20, 40, 9086);

    private PreferenceHelper() {
    }

    public static SharedPreferences getPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getDefaultPreferences(Context context) {
        // The default name is entries 0 to 19 of encodedTable, each XORed with 8360.
        return context.getSharedPreferences(decodeString(0, 20, 8360),
                Context.MODE_PRIVATE);
    }

    /**
     * Builds a string of end - start chars, where char i is encodedTable[start + i] XOR key; start
     * is inclusive and end is exclusive.
     */
    private static String decodeString(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (PreferenceHelper.encodedTable[start + i] ^ key);
        }
        return new String(chars);
    }

}
