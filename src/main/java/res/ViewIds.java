/*
 * Holds view ids as public static ints, each set to the number in its own name. Because they are
 * not final, callers read the current value at run time instead of an inlined constant, so a
 * reassignment anywhere is seen by all readers and leaves the name out of step with the value.
 */
package res;

public abstract class ViewIds {

    /**
     * The first 16 fields ascend from 2131362608 to 2131362737; the field after them restarts
     * lower.
     */
    public static int viewId2131362608 = 2131362608;
    public static int viewId2131362609 = 2131362609;
    public static int viewId2131362610 = 2131362610;
    public static int viewId2131362611 = 2131362611;
    public static int viewId2131362612 = 2131362612;

    public static int viewId2131362621 = 2131362621;

    public static int viewId2131362638 = 2131362638;

    public static int viewId2131362642 = 2131362642;

    public static int viewId2131362663 = 2131362663;
    public static int viewId2131362664 = 2131362664;

    public static int viewId2131362690 = 2131362690;
    public static int viewId2131362691 = 2131362691;
    public static int viewId2131362726 = 2131362726;

    public static int viewId2131362730 = 2131362730;

    public static int viewId2131362732 = 2131362732;

    public static int viewId2131362737 = 2131362737;
    /**
     * The other 26 ascend from 2131361905 to 2131362607, one below 2131362608, so a search by
     * value must scan both runs.
     */
    public static int viewId2131361905 = 2131361905;
    public static int viewId2131361906 = 2131361906;
    public static int viewId2131361907 = 2131361907;
    public static int viewId2131361910 = 2131361910;
    public static int viewId2131361911 = 2131361911;

    public static int viewId2131361913 = 2131361913;

    public static int viewId2131361922 = 2131361922;

    public static int viewId2131361924 = 2131361924;
    public static int viewId2131361925 = 2131361925;
    public static int viewId2131361941 = 2131361941;

    public static int viewId2131362017 = 2131362017;
    public static int viewId2131362066 = 2131362066;
    public static int viewId2131362067 = 2131362067;
    public static int viewId2131362079 = 2131362079;
    public static int viewId2131362080 = 2131362080;

    public static int viewId2131362090 = 2131362090;
    public static int viewId2131362128 = 2131362128;
    public static int viewId2131362245 = 2131362245;

    public static int viewId2131362435 = 2131362435;
    public static int viewId2131362522 = 2131362522;

    public static int viewId2131362599 = 2131362599;
    public static int viewId2131362600 = 2131362600;
    public static int viewId2131362601 = 2131362601;
    public static int viewId2131362605 = 2131362605;
    public static int viewId2131362606 = 2131362606;
    /**
     * Largest value of the second run; the file's overall largest is 2131362737, in the first.
     */
    public static int viewId2131362607 = 2131362607;
}
