/*
 * Keeps menu resource IDs as public, non-final static ints: eight fixed literals followed by two
 * values read from R.menu.
 */
package vault.timerlock;

public abstract class ResourceIdsSetThree {

	public static int resIdSetThreeA = 2131689472;
	public static int resIdSetThreeB = 2131689473;
	public static int resIdSetThreeC = 2131689474;
	public static int resIdSetThreeD = 2131689475;
	public static int menuAudioPlayer = 2131689476;
	public static int resIdSetThreeF = 2131689477;
	public static int resIdSetThreeG = 2131689478;
	public static int menuViewTrespasser = 2131689479;
    /**
     * Unlike the literals above, these two read R.menu, so they follow whatever IDs the build
     * generates for those menu files.
     */
    public static int picPlayerMenu = R.menu.menu_pic_player;
    public static int notepadMenu = R.menu.menu_notepad;
}
