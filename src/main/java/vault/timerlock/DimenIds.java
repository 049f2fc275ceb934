/*
 * Holds three fixed numbers as public, non-final static ints.
 */
package vault.timerlock;

public abstract class DimenIds {
    public static int dimenA = 2131165375;
    public static int dimenB = 2131165376;
    public static int dimenC = 2131165391;
}
