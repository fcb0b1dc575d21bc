/*
 * Flags shared by the screens.
 */
package Norlevan;

public final class Flags {
    /** One character for each key that reached GameScreen ("3") or LoadScreen ("4"). */
    public static String trace = "";
    public static boolean ready, titleShown, pendingReset, enabled;
}
