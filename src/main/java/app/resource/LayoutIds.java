/*
 * Holds three ids as public static ints that can be reassigned.
 */
package app.resource;

public abstract class LayoutIds {
	public static int layoutTabItem = 0x7f040045;
	public static int layoutToolbar = 0x7f0402c2;
	public static int layoutDialog = 0x7f040416;
}
