/*
 * Turns a count of seconds into a short text made of at most two units, taking the unit words from
 * a configuration section and falling back to s, m, h and d; negative counts give the "never" word
 * and zero gives the "now" word.
 */
package net.beltaza.arenareset;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The words for time units, read from a configuration section, with
 * English short forms as fallback.
 */
public final class TimeText {

    private final String seconds;
    private final String minutes;
    private final String hours;
    private final String days;
    private final String never;
    private final String now;

    public TimeText(ConfigurationSection times) {
        this.seconds = wert(times, "seconds", "s");
        this.minutes = wert(times, "minutes", "m");
        this.hours   = wert(times, "hours", "h");
        this.days    = wert(times, "days", "d");
        this.never   = wert(times, "never", "never");
        this.now     = wert(times, "now", "now");
    }

    /**
     * A missing section, a missing key or an explicit null value all give the fallback.
     */
    private static String wert(ConfigurationSection times, String key, String fallback) {
        if (times == null) return fallback;
        String value = times.getString(key, fallback);
        return value == null ? fallback : value;
    }

    public String never() {
        return never;
    }

    /** Reads any number of seconds as one string - {@code 5400 -> 1h 30m}. */
    public String format(long secs) {
        if (secs < 0)  return never;
        if (secs == 0) return now;
        // The unit is appended without a space: 45 gives "45s".
        if (secs < 60) return secs + seconds;

        // 90 gives mins 1 and rest 30, so the result is "1m 30s".
        long mins = secs / 60;
        if (mins < 60) {
            long rest = secs % 60;
            return rest == 0 ? mins + minutes : mins + minutes + " " + rest + seconds;
        }
        // 5400 gives mins 90, hours 1 and rest 30, so the result is "1h 30m"; seconds are dropped
        // from here on, so 3661 gives "1h 1m".
        long hours = mins / 60;
        if (hours < 24) {
            long rest = mins % 60;
            return rest == 0 ? hours + this.hours : hours + this.hours + " " + rest + minutes;
        }
        // 90000 gives hours 25, days 1 and rest 1, so the result is "1d 1h"; minutes are dropped.
        long days = hours / 24;
        long rest = hours % 24;
        return rest == 0 ? days + this.days : days + this.days + " " + rest + this.hours;
    }
}
