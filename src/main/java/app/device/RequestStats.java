/*
 * Tracks upload request outcomes. markStart and markEnd time a request, recordSuccess and
 * recordFailure bump the counters, and save writes the counters, the duration and the last success
 * time together. A separate check timestamp is written by saveCheckTime and read back lazily by
 * isCheckTimeUnset and getCheckTime. Every preference key name is built at run time by
 * decodeString from a slice of one shared table, and loadSnapshot reads three of the counts
 * without needing an instance.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps counts of answered and failed upload requests in the default preferences. Counters live in
 * public fields and are written back only by save().
 */
public class RequestStats {
    /**
     * Set by markStart and read by markEnd and recordSuccess; never written to preferences.
     */
    private long startTime;
    /**
     * Cache of the stored check time; 0 means either not read yet or nothing stored.
     */
    private long lastCheckTime;
    public int successCount;
    public int failureCount;
    public long lastSuccessTime;
    /**
     * Last request time measured by markEnd, in milliseconds; saved by save and clamped by
     * getDuration.
     */
    private int requestDuration;

    /**
     * Cap for getDuration, in milliseconds: 3,600,000 ms is 60 minutes.
     */
    private final int maxDuration = 3600000; //one hour
    /**
     * Application context set in load and used by save and the check-time methods.
     */
    private Context appContext;

    /**
     * Loads the stored values right away, so a new instance starts from the last saved counts.
     */
    public RequestStats(Context appContext) {
        startTime = 0;
        lastCheckTime = 0;
        load(appContext);
    }

    private void load(Context appContext) {
        // Keeps the application context, which outlives the caller's context, for later reads and
        // writes.
        this.appContext = appContext.getApplicationContext();

        SharedPreferences prefs = PreferenceHelper.getDefaultPreferences(appContext);
        // Missing values default to 0, so a fresh install starts with zero counts and no last
        // answered request.
        successCount = prefs.getInt(decodeString(55, 73, 9303), 0);
        // Each key is decoded from its own slice and mask, separate from the slices that save
        // uses.
        failureCount = prefs.getInt(decodeString(73, 89, 6274), 0);
        requestDuration = prefs.getInt(decodeString(89, 110, 430), 0);
        lastSuccessTime = prefs.getLong(decodeString(110, 127, 3738), 0);
    }

    /**
     * Clamped so a long gap between markStart and markEnd reports at most one hour. For example, a
     * stored 5,400,000 ms is returned as 3,600,000.
     */
    public int getDuration() {
        // A negative stored value comes back unchanged, because only the upper end is clamped.
        return requestDuration > maxDuration ? maxDuration : requestDuration;
    }

    /**
     * Zero means "never recorded" because load() defaults to 0.
     */
    public boolean hasNoLastSuccess() {
        return lastSuccessTime == 0;
    }

    /**
     * Copies the startTime set by markStart. If markStart was never called this stores 0, which
     * hasNoLastSuccess reads as no answered request.
     */
    public void recordSuccess() {
        // After 2,147,483,647 increments the count wraps to a negative value.
        successCount++;
        lastSuccessTime = startTime;
    }

    public void recordFailure() {
        // Only the count changes; no failure time is kept.
        failureCount++;
    }

    /**
     * markEnd and recordSuccess both read the time set here, so this must run first for each
     * request; while startTime is still 0, markEnd takes the whole clock value and the cast wraps
     * it.
     */
    public void markStart() {
        startTime = System.currentTimeMillis();
    }

    public void markEnd() {
        // The cast to int keeps only elapsed times up to 2,147,483,647 ms, about 24.8 days.
        requestDuration = (int) (System.currentTimeMillis() - startTime);
    }

    /**
     * commit() writes synchronously and blocks the calling thread until the write finishes.
     */
    public void save() {
        // All four values go into one editor and one commit, so they are stored together.
        SharedPreferences.Editor editor = PreferenceHelper.getDefaultPreferences(appContext).edit();

        // save and load decode their key names from different slices, so the pairs must decode to
        // matching names for saved values to be read back.
        editor.putInt(decodeString(127, 145, 7717), successCount)
            .putInt(decodeString(145, 161, 9806), failureCount)
            .putInt(decodeString(161, 182, 1681), requestDuration)
            .putLong(decodeString(182, 199, 4397), lastSuccessTime)
            .commit();
    }

    /**
     * Writes straight to preferences and leaves the cached lastCheckTime untouched.
     */
    public void saveCheckTime() {
        SharedPreferences.Editor editor = PreferenceHelper.getDefaultPreferences(appContext).edit();
        // Taken at the moment of saving; an instance whose cache is still 0 will read this value
        // on its next check.
        long now = System.currentTimeMillis();
        editor.putLong(decodeString(199, 218, 4000), now).commit();
    }

    public boolean isCheckTimeUnset() {
        // The value is cached after the first nonzero read. While it is still 0, every call reads
        // preferences again.
        if (lastCheckTime == 0) {
            lastCheckTime = PreferenceHelper.getDefaultPreferences(appContext).getLong(decodeString(218, 237, 2050), 0);
        }
        return lastCheckTime == 0;
    }

    public long getCheckTime() {
        // With no stored check time, returns the current time, so time elapsed since the check
        // comes out near zero.
        if (isCheckTimeUnset()) {
            return System.currentTimeMillis();
        }
        return lastCheckTime;
    }

    /**
     * Static read that needs no instance. Fields not set here keep their RequestStatsSnapshot
     * defaults.
     */
    public static RequestStatsSnapshot loadSnapshot(Context context) {
        SharedPreferences prefs = PreferenceHelper.getDefaultPreferences(context);
        // Fills only the three counts; the last success time is not read here.
        RequestStatsSnapshot ss = new RequestStatsSnapshot();
        // Reads through the caller's context, with key slices separate from those that load and
        // save use.
        ss.setFailureCount(prefs.getInt(decodeString(0, 16, 2154), 0));
        ss.setRequestDuration(prefs.getInt(decodeString(16, 37, 1075), 0));
        ss.setSuccessCount(prefs.getInt(decodeString(37, 55, 8475), 0));
        return ss;
    }

    /**
     * Each string is the slice [start, end) of encodedChars, with each char XORed with mask. end -
     * start is the string length.
     */
    private static String decodeString(int start, int end, int mask) {
        // end must be at least start and no greater than encodedChars.length, or the array access
        // throws.
        char[] chars = new char[(end - start)];
        for (int j = 0; j < end - start; j++) {
            // XOR with the same mask undoes itself, so each stored entry equals the wanted char
            // XOR mask.
            chars[j] = (char) (encodedChars[start + j] ^ mask);
        }
        return new String(chars);
    }

    /**
     * The slices used run back to back from index 0 to 328, each with its own mask, so changing
     * one range's values or bounds changes only the string built from it.
     */
    private static short[] encodedChars = new short[]{
            2060, 2059, 2051, 2054, 2063, 2062, 2101, 2072, 2063, 2075, 2079, 2063, 2073, 2078, 2073, 2122, 1119,
            1106, 1088, 1095, 1132, 1089, 1110, 1090, 1094, 1110, 1088, 1095, 1132, 1088, 1091, 1110, 1117,
            1095, 1132, 1118, 1088, 8552, 8558, 8568, 8568, 8574, 8552, 8552, 8573, 8558, 8567, 8516, 8553,
            8574, 8554, 8558, 8574, 8552, 8559, 9252, 9250, 9268, 9268, 9266, 9252, 9252, 9265, 9250, 9275,
            9224, 9253, 9266, 9254, 9250, 9266, 9252, 9251, 6372, 6371, 6379, 6382, 6375, 6374, 6365, 6384,
            6375, 6387, 6391, 6375, 6385, 6390, 6385, 6306, 450, 463, 477, 474, 497, 476, 459, 479, 475, 459,
            477, 474, 497, 477, 478, 459, 448, 474, 497, 451, 477, 3830, 3835, 3817, 3822, 3781, 3816, 3839,
            3819, 3823, 3839, 3817, 3822, 3781, 3822, 3827, 3831, 3839, 7766, 7760, 7750, 7750, 7744, 7766,
            7766, 7747, 7760, 7753, 7802, 7767, 7744, 7764, 7760, 7744, 7766, 7761, 9768, 9775, 9767, 9762,
            9771, 9770, 9745, 9788, 9771, 9791, 9787, 9771, 9789, 9786, 9789, 9838, 1789, 1776, 1762, 1765,
            1742, 1763, 1780, 1760, 1764, 1780, 1762, 1765, 1742, 1762, 1761, 1780, 1791, 1765, 1742, 1788,
            1762, 4417, 4428, 4446, 4441, 4466, 4447, 4424, 4444, 4440, 4424, 4446, 4441, 4466, 4441, 4420,
            4416, 4424, 4038, 4041, 4050, 4051, 4052, 4095, 4033, 4035, 4052, 4041, 4054, 4033, 4052, 4037,
            4095, 4052, 4041, 4045, 4037, 2148, 2155, 2160, 2161, 2166, 2141, 2147, 2145, 2166, 2155, 2164,
            2147, 2166, 2151, 2141, 2166, 2155, 2159, 2151, 2557, 2555, 2541, 2541, 2539, 2557, 2557, 2536,
            2555, 2530, 2513, 2556, 2539, 2559, 2555, 2539, 2557, 2554, 6464, 6471, 6479, 6474, 6467, 6466,
            6521, 6484, 6467, 6487, 6483, 6467, 6485, 6482, 6485, 6406, 304, 317, 303, 296, 259, 302, 313, 301,
            297, 313, 303, 296, 259, 303, 300, 313, 306, 296, 259, 305, 303, 4425, 4420, 4438, 4433, 4474, 4439,
            4416, 4436, 4432, 4416, 4438, 4433, 4474, 4433, 4428, 4424, 4416, 2758, 2761, 2770, 2771, 2772, 2815,
            2753, 2755, 2772, 2761, 2774, 2753, 2772, 2757, 2815, 2772, 2761, 2765, 2757};

    /**
     * These static initializers call decodeString, which reads encodedChars. Static fields are
     * initialized in source order, so encodedChars must stay above them; below them it would still
     * be null and class initialization would fail.
     */
    private static String keyOne = decodeString(237, 255, 2446);
    private static String keyTwo = decodeString(255, 271, 6438);
    private static String keyThree = decodeString(271, 292, 348);
    private static String keyFour = decodeString(292, 309, 4389);
    private static String keyFive = decodeString(309, 328, 2720);
}
