/*
 * Holds six public static int values written as literals; none is final, so any code can reassign
 * them.
 */
package vault.timerlock;

public abstract class ResourceIdsSetFour {

	public static int resIdSetFourA = 2131886080;
	public static int resIdSetFourB = 2131886081;
	public static int resIdSetFourC = 2131886084;
	public static int resIdSetFourD = 2131886086;
	public static int resIdSetFourE = 2131886087;
	public static int resIdSetFourF = 2131886088;

}
