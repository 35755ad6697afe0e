package com.alsalor.sablecleanup;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Timing probes, switched on with the {@code -Dsablecleanup.perf=true} launch flag.
 *  Callers pair {@code long t = Perf.start()} with {@code Perf.log(...)}; when timing is
 *  off both do nothing. {@link #sample} rolls high-frequency timings into one summary
 *  line per time window instead of one line per call. */
public final class Perf {
    /**
     * Read once at class load from the JVM system property, so timing can only be toggled by
     * restarting with the flag; every probe checks this constant first.
     */
    public static final boolean ON = Boolean.getBoolean("sablecleanup.perf");
    /**
     * Ten seconds in nanoseconds: a sampled timing logs its summary at most once per this window
     * per name.
     */
    private static final long SUMMARY_EVERY_NS = 10_000_000_000L;

    /** name -> {count, totalNs, maxNs, windowStartNs}, aggregated by {@link #sample}. */
    private static final Map<String, long[]> SAMPLES = new HashMap<>();

    private Perf() {}

    /** now, or 0 when disabled — pass the value straight to {@link #log}/{@link #sample}. */
    public static long start() {
        // Returning 0 when disabled is harmless because log and sample return before using
        // startNs.
        return ON ? System.nanoTime() : 0L;
    }

    /** Logs one finished timing. {@code details} may be null or carry the payload size,
     *  count, profile name, ... whatever makes the line actionable. */
    public static void log(String what, long startNs, String details) {
        if (!ON) {
            return;
        }
        long elapsedNs = System.nanoTime() - startNs;
        SableCleanupTools.LOGGER.info("[perf] {}: {} ms{}", what, ms(elapsedNs),
                details == null || details.isEmpty() ? "" : " (" + details + ")");
    }

    /** A free-form info line, for points that aren't a timed step. */
    public static void note(String message) {
        if (!ON) {
            return;
        }
        SableCleanupTools.LOGGER.info("[perf] {}", message);
    }

    /** Rolls a high-frequency timing into a windowed summary: one line per
     *  {@value #SUMMARY_EVERY_NS}ns window instead of one line per call. */
    public static synchronized void sample(String what, long startNs) {
        if (!ON) {
            return;
        }
        long now = System.nanoTime();
        long elapsed = now - startNs;
        // A new window starts at the first call's end time, so its first summary comes from the
        // first call at least ten seconds later.
        long[] s = SAMPLES.computeIfAbsent(what, k -> new long[]{0, 0, 0, now});
        s[0]++;
        s[1] += elapsed;
        s[2] = Math.max(s[2], elapsed);
        // A window only closes on a call; if calls for a name stop, its pending counts are never
        // logged.
        if (now - s[3] >= SUMMARY_EVERY_NS) {
            SableCleanupTools.LOGGER.info("[perf] {}: {}x in {} s, avg {} ms, max {} ms", what, s[0],
                    (now - s[3]) / 1_000_000_000, ms(s[1] / s[0]), ms(s[2]));
            // Removing the entry resets count, total and max, so the next call opens a fresh
            // window rather than accumulating forever.
            SAMPLES.remove(what);
        }
    }

    private static String ms(long nanos) {
        // Locale.ROOT keeps the decimal point a dot regardless of server locale, e.g. 1_234_567 ns
        // becomes "1.23".
        return String.format(Locale.ROOT, "%.2f", nanos / 1_000_000.0);
    }
}
