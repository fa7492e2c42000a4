package uk.wellarix.mediamagic.debug;

public class Profiler {
    static long start = 0;
    static long min = Long.MAX_VALUE;
    static long max = Long.MIN_VALUE;
    static long count = 0;
    static long lap = 0;

    /**
     * min, max and count are never reset, so they span all sessions.
     */
    public static void reset() {
        start = System.currentTimeMillis();
        lap = start;
    }

    public static void tick() {
        lap = System.currentTimeMillis();
    }

    public static void lap() {
        count++;
        long current = System.currentTimeMillis();
        long interval = current - lap;
        long total = current - start;
        min = Math.min(interval, min);
        max = Math.max(interval, max);
        System.out.println("************************************************************************************");
        System.out.println("Time taken " + total + " -- " + interval);
        // AVG is the time since reset divided by every lap counted so far; for example, 3000 ms
        // over 3 laps is 1000.
        System.out.println("MIN/MAX/AVG  -- " + min + "/" + max + "/" + (total / count));
        System.out.println("************************************************************************************");
        lap = current;
    }

    /**
     * Named laps do not change count, min or max.
     */
    public static void lap(String s) {
        long current = System.currentTimeMillis();
        System.out.println("Time to " + s + " -- " + (current - start) + " -- " + (current - lap));
        lap = current;
    }
}
