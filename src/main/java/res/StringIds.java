/*
 * Holds four string ids as non-final public static ints matching their names.
 */
package res;

public abstract class StringIds {
    public static int stringId2132017172 = 2132017172;

    public static int stringId2132017749 = 2132017749;

    public static int stringId2132017761 = 2132017761;

    public static int stringId2132017762 = 2132017762;
}
