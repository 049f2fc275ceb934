/*
 * Holds attribute ids as public static ints, each set to the number in its own name. The fields
 * are not final, so they are not compile-time constants: callers read them at run time, and code
 * anywhere may reassign them.
 */
package res;

public abstract class AttrIds {
    /**
     * Declaration order is not numeric: the twelve fields from here ascend to 2130969975, then the
     * next run restarts lower.
     */
    public static int attrId2130969375 = 2130969375;
    public static int attrId2130969376 = 2130969376;
    public static int attrId2130969646 = 2130969646;
    public static int attrId2130969686 = 2130969686;
    public static int attrId2130969688 = 2130969688;
    public static int attrId2130969722 = 2130969722;
    public static int attrId2130969723 = 2130969723;
    public static int attrId2130969781 = 2130969781;
    public static int attrId2130969830 = 2130969830;
    public static int attrId2130969909 = 2130969909;
    public static int attrId2130969974 = 2130969974;
    public static int attrId2130969975 = 2130969975;
    /**
     * The remaining 26 fields ascend from here to 2130969230, which is 145 below the first run's
     * opening 2130969375.
     */
    public static int attrId2130968582 = 2130968582;
    public static int attrId2130968583 = 2130968583;
    public static int attrId2130968585 = 2130968585;
    public static int attrId2130968589 = 2130968589;
    public static int attrId2130968590 = 2130968590;
    public static int attrId2130968604 = 2130968604;
    public static int attrId2130968608 = 2130968608;
    public static int attrId2130968611 = 2130968611;
    public static int attrId2130968612 = 2130968612;
    public static int attrId2130968625 = 2130968625;
    public static int attrId2130968626 = 2130968626;

    public static int attrId2130968627 = 2130968627;

    public static int attrId2130968664 = 2130968664;

    public static int attrId2130968758 = 2130968758;

    public static int attrId2130968786 = 2130968786;

    public static int attrId2130968797 = 2130968797;

    public static int attrId2130968852 = 2130968852;

    public static int attrId2130968854 = 2130968854;
    public static int attrId2130968856 = 2130968856;

    public static int attrId2130968857 = 2130968857;

    public static int attrId2130968858 = 2130968858;

    public static int attrId2130968908 = 2130968908;

    public static int attrId2130968991 = 2130968991;

    public static int attrId2130969018 = 2130969018;
    public static int attrId2130969026 = 2130969026;
    public static int attrId2130969230 = 2130969230;


}
