package vault.timerlock;

/**
 * Holds resource ids in non-final static fields, so they are read at run time.
 */
public abstract class IdRes {
    public static int emptyView = R.id.emptyText;
}
