/*
 * Holds view ids as public static ints that are not final. They can be reassigned at runtime, and
 * because they are not constant expressions, they cannot serve as switch case labels.
 */
package app.resource;

// View ids, named in the order of their values.
public abstract class ResourceIds {

    /**
     * The twenty-seventh to forty-fifth ids are declared ahead of the first to twenty-sixth. The
     * twenty-seventh value is one past the twenty-sixth's, and values rise by one through the
     * thirty-third.
     */
    public static int twentySeventhViewId = 2131361894;
    public static int twentyEighthViewId = 2131361895;
    public static int twentyNinthViewId = 2131361896;
    public static int thirtiethViewId = 2131361897;
    public static int thirtyFirstViewId = 2131361898;
    public static int thirtySecondViewId = 2131361899;
    public static int thirtyThirdViewId = 2131361900;
    /**
     * Values jump here, then rise by one again through the forty-second.
     */
    public static int thirtyFourthViewId = 2131362673;
    public static int thirtyFifthViewId = 2131362674;
    public static int thirtySixthViewId = 2131362675;
    public static int thirtySeventhViewId = 2131362676;
    public static int thirtyEighthViewId = 2131362677;
    public static int thirtyNinthViewId = 2131362678;
    public static int fortiethViewId = 2131362679;
    public static int fortyFirstViewId = 2131362680;
    public static int fortySecondViewId = 2131362681;
    /**
     * One value is skipped between the forty-second and forty-third ids.
     */
    public static int fortyThirdViewId = 2131362683;
    public static int fortyFourthViewId = 2131362684;
    public static int fortyFifthViewId = 2131362685;

    /**
     * The first to twenty-sixth ids take consecutive values, each one more than the last.
     */
    public static int firstViewId = 2131361868;
    public static int secondViewId = 2131361869;
    public static int thirdViewId = 2131361870;
    public static int fourthViewId = 2131361871;
    public static int fifthViewId = 2131361872;
    public static int sixthViewId = 2131361873;
    public static int seventhViewId = 2131361874;
    public static int eighthViewId = 2131361875;
    public static int ninthViewId = 2131361876;
    public static int tenthViewId = 2131361877;
    public static int eleventhViewId = 2131361878;
    public static int twelfthViewId = 2131361879;
    public static int thirteenthViewId = 2131361880;
    public static int fourteenthViewId = 2131361881;
    public static int fifteenthViewId = 2131361882;
    public static int sixteenthViewId = 2131361883;
    public static int seventeenthViewId = 2131361884;
    public static int eighteenthViewId = 2131361885;
    public static int nineteenthViewId = 2131361886;
    public static int twentiethViewId = 2131361887;
    public static int twentyFirstViewId = 2131361888;
    public static int twentySecondViewId = 2131361889;
    public static int twentyThirdViewId = 2131361890;
    public static int twentyFourthViewId = 2131361891;
    public static int twentyFifthViewId = 2131361892;
    public static int twentySixthViewId = 2131361893;
}
