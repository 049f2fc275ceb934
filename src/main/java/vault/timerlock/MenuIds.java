package vault.timerlock;

/**
 * Holds resource ids in non-final static fields, so they are read at run time.
 */
public abstract class MenuIds {
    public static int main = R.menu.menu_main;
    public static int exploreMenu = R.menu.menu_explore;
}
