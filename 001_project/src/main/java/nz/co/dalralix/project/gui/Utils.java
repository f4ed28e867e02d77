package nz.co.dalralix.project.gui;

public class Utils {
    public static String percent(long num, long denom) {
        final long max = denom;

        // Scaled for three decimals: percent(1, 3) gives 33333, printed "33.333".
        final long percent = (num * 100000L) / max;
        return String.format("%02d.%03d", percent / 1000L, percent % 1000L);
    }
}
