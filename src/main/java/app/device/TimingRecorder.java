/*
 * Records named durations in milliseconds and keeps them in shared preferences. startTiming stores
 * a start time under a name. stopTiming removes that start time and adds a sample with the elapsed
 * time, and stopLatestTiming stops whichever pending name started most recently. saveTimings adds
 * the completed samples to one stored string and empties the in-memory list. The static
 * loadTimings splits that string back into ParsedRecord events. The pending map and the completed
 * list each use their own lock.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimingRecorder {
    /**
     * Pending start times keyed by name; starting a name that is already pending replaces its
     * earlier timestamp.
     */
    private final Map<String, Long> startTimes = new HashMap<String, Long>();
    private final ArrayList<TimingSample> completed = new ArrayList<TimingSample>();

    public TimingRecorder() {
    }

    public void startTiming(String name) {
        if (TextUtils.isEmpty(name)) return;
        synchronized (startTimes) {
            startTimes.put(name, System.currentTimeMillis());
        }
    }

    public void stopTiming(String name) {
        if (TextUtils.isEmpty(name)) return;
        Long start;
        synchronized (startTimes) {
            // Removing the entry means a second stop for the same name finds nothing and takes the
            // logging branch below.
            start = startTimes.remove(name);
        }
        if (start != null) {
            long end = System.currentTimeMillis();
            // Wall-clock difference, e.g. a start of 1000 and an end of 1250 give a sample of 250.
            long duration = end - start;
            synchronized (completed) {
                completed.add(new TimingSample(name, duration));
            }
        } else {
            Logger.error(decodeString(98, 111, 1597), String.format(decodeString(52, 98, 6481), name));
        }
    }

    public void stopLatestTiming() {
        String latest = null;
        // Starting from 0 lets any real timestamp win; because the comparison is strict, on a tie
        // the first entry met in HashMap order is kept.
        long maxValue = 0;
        synchronized (startTimes) {
            for (Map.Entry<String, Long> entry : startTimes.entrySet()) {
                if (entry.getValue() > maxValue) {
                    maxValue = entry.getValue();
                    latest = entry.getKey();
                }
            }
        }
        if (latest != null) {
            stopTiming(latest);
        }
    }

    public synchronized void saveTimings(Context c) {
        SharedPreferences prefs = PreferenceHelper.getDefaultPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();
        // With no completed samples, only the commit below runs and the stored string is left as
        // it was.
        if (completed.size() > 0) {
            String storedTimes = prefs.getString(decodeString(11, 21, 5341), "");
            StringBuilder builder = new StringBuilder();
            if (!TextUtils.isEmpty(storedTimes)) {
                builder.append(storedTimes);
                // Separator between the previously stored content and the new samples.
                builder.append(decodeString(21, 22, 6739));
            }

            synchronized (completed) {
                for (TimingSample sample : completed) {
                    builder.append(String.format(decodeString(22, 31, 6407), sample.name, sample.duration));
                    // Every sample is followed by a separator, so after the loop the builder
                    // always ends with one.
                    builder.append(decodeString(31, 32, 7993));
                }
                completed.clear();
            }

            // The size check above guarantees at least one sample was appended, so the last
            // character is that trailing separator. Only this synchronized method clears the list.
            builder.deleteCharAt(builder.length() - 1);
            // The key is removed and then written with the combined old-plus-new string.
            editor.remove(decodeString(32, 42, 8963))
                .putString(decodeString(42, 52, 3373), builder.toString());
        }
        // commit writes synchronously and also runs when nothing changed.
        editor.commit();
    }

    public static List<Event> loadTimings(SharedPreferences prefs) {
        String timings = prefs.getString(decodeString(0, 10, 9225), "");
        // An absent or empty stored value gives null rather than an empty list, as does a string
        // yielding no records below.
        if ("".equals(timings)) return null;

        List<Event> records = new ArrayList<Event>();
        try {
            // Empty pieces from adjacent separators are skipped before parsing.
            String[] recordStrings = timings.split(decodeString(10, 11, 8325));
            for (int i = 0; i < recordStrings.length; i++) {
                if (!TextUtils.isEmpty(recordStrings[i])) {
                    records.add(new ParsedRecord(recordStrings[i]));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return records.size() > 0 ? records : null;
    }

    /**
     * Builds a string of length end minus start by XOR-ing each element of encodedChars in that
     * range with mask.
     */
    private static String decodeString(int start, int end, int mask) {
        char[] chars = new char[(end - start)];
        for (int j = 0; j < end - start; j++) {
            chars[j] = (char) (encodedChars[start + j] ^ mask);
        }
        return new String(chars);
    }

    private static short[] encodedChars = new short[]{
        9320, 9322, 9341, 9312, 9343, 9312, 9341, 9312, 9324, 9338, 8382, 5308, 5310, 5289, 5300, 5291, 5300, 5289, 5300, 5304, 5294, 6760, 6492,
            6437, 6434, 6516, 6437, 6443, 6434, 6499, 6490, 7938, 9058, 9056, 9079, 9066, 9077, 9066, 9079, 9066, 9062, 9072, 3404, 3406, 3417, 3396, 3419,
            3396, 3417, 3396, 3400, 3422, 6433, 6461, 6452, 6448, 6434, 6452, 6513, 6450, 6448, 6461, 6461, 6513, 6518, 6462, 6463, 6401, 6448, 6454, 6452,
            6402, 6437, 6448, 6435,
            6437, 6521, 6516, 6434, 6520, 6518, 6513, 6451, 6452, 6455, 6462, 6435, 6452, 6513, 6462, 6463, 6401, 6448, 6454, 6452, 6420, 6463, 6453, 1648,
            1618, 1631, 1630, 1617, 1620, 1630, 1622, 1660, 1626, 1624, 1619, 1609, 9770, 9768, 9791, 9762, 9789, 9762, 9791, 9762, 9774, 9784,
    };

    /**
     * Declared after encodedChars so the table is already initialized when this runs at class
     * load.
     */
    private static String recordsKey = decodeString(111, 121, 9803);
}
