package nz.co.dalralix.project.gui;

public class Utils {
    public static String percent(long num, long denom) {
        final long max = Math.max(denom, 1);

        // Scaled for three decimals: percent(1, 3) gives 33333, printed "33.333". A zero denom
        // counts as 1, so nothing of nothing is "00.000".
        final long percent = (num * 100000L) / max;
        return String.format("%02d.%03d", percent / 1000L, percent % 1000L);
    }
}
