/*
 * Layout values shared by the screens.
 */
package Norlevan;

public final class Layout {
    /** Rows the 352 height is divided in; 22 unless a screen sets it while drawing. */
    public static int rowDivisor = 22;
    /** Top of the cutscene's loading bar. */
    public static int barY = 300;
}
