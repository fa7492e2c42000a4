/*
 * Prints JVM heap figures between checkpoints. reset records baselines from Runtime, and each lap
 * prints a table comparing current total and free memory with the previous lap and with the reset,
 * then makes the current values the new lap baseline. All state is static and shared by every
 * caller.
 */
package uk.wellarix.mediamagic.core.debug;

public class MemoryTrack{

    static long freeStart = 0;
    static long totalStart = 0;
    static long freeLap = 0;
    static long totalLap = 0;
    static long lapPeak = 0;

    public static void reset(){
        freeStart = Runtime.getRuntime().freeMemory();
        totalStart = Runtime.getRuntime().totalMemory();
        freeLap = Runtime.getRuntime().freeMemory();
        totalLap = Runtime.getRuntime().totalMemory();
        lapPeak = Runtime.getRuntime().totalMemory();
    }
    
    /**
     * Records the largest total memory seen since reset.
     */
    public static void tick(){
            lapPeak = Math.max(Runtime.getRuntime().totalMemory(),lapPeak);
    }

    public static void lap(){
        long fc = Runtime.getRuntime().freeMemory();
        long tc = Runtime.getRuntime().totalMemory();
        System.out.println("*----------------------------------------------------------");
        System.out.printf("*|            | Start        | Current      | Difference   |\n");
        // Difference is current minus start; for example, a lap start of 256,000,000 and a current
        // value of 300,000,000 print 44,000,000. Before any reset the baselines are 0, so
        // differences equal the current values.
        System.out.printf("*| Lap        | %,12d | %,12d | %,12d |\n",totalLap,tc,(tc - totalLap));
        System.out.printf("*| Session    | %,12d | %,12d | %,12d |\n",totalStart,tc,(tc - totalStart));
        System.out.printf("*| Lap Free   | %,12d | %,12d | %,12d |\n",freeLap,fc, (fc - freeLap));
        System.out.printf("*| Total Free | %,12d | %,12d | %,12d |\n",freeStart,fc, (fc - freeStart));
        System.out.println("*----------------------------------------------------------");
        freeLap = fc;
        totalLap = tc;
    }
    
}
