package vault.timerlock;

/**
 * Static, non-final ints read at runtime. Declaration order does not follow value: every
 * drawableLower value is below drawableUpperA (2131231042). The suffix-0 groups come after, with
 * drawableLowerA0 (2131231221) below drawableUpperA0 (2131231315). Within each letter group values
 * rise from A to the last letter, so a new entry needs its own value, not one based on its
 * position.
 */
public abstract class DrawableIds {
    public static int drawableUpperA = 2131231042;
    public static int drawableUpperB = 2131231044;
    public static int drawableUpperC = 2131231064;
    public static int drawableUpperD = 2131231068;
    public static int drawableUpperE = 2131231072;
    public static int drawableUpperF = 2131231081;
    public static int drawableUpperG = 2131231099;
    public static int drawableUpperH = 2131231100;
    public static int drawableUpperI = 2131231101;
    public static int drawableUpperJ = 2131231103;
    public static int drawableUpperK = 2131231104;
    public static int drawableUpperL = 2131231107;
    public static int drawableUpperM = 2131231108;
    public static int drawableUpperN = 2131231109;
    public static int drawableUpperO = 2131231114;
    public static int drawableUpperP = 2131231115;
    public static int drawableUpperQ = 2131231122;
    public static int drawableUpperR = 2131231158;
    public static int drawableUpperS = 2131231196;
    public static int drawableUpperT = 2131231200;
    public static int drawableUpperU = 2131231201;
    public static int drawableUpperV = 2131231203;
    public static int drawableUpperW = 2131231204;
    public static int drawableUpperX = 2131231205;
    public static int drawableUpperY = 2131231206;
    public static int drawableUpperZ = 2131231220;
    public static int drawableLowerA = 2131230849;
    public static int drawableLowerB = 2131230850;
    public static int drawableLowerC = 2131230851;
    public static int drawableLowerD = 2131230853;
    public static int drawableLowerE = 2131230854;
    public static int drawableLowerF = 2131230857;
    public static int drawableLowerG = 2131230862;
    public static int drawableLowerH = 2131230869;
    public static int drawableLowerI = 2131230870;
    public static int drawableLowerJ = 2131230896;
    public static int drawableLowerK = 2131230917;
    public static int drawableLowerL = 2131230918;
    public static int drawableLowerM = 2131230938;
    public static int drawableLowerN = 2131230939;
    public static int drawableLowerO = 2131230940;
    public static int drawableLowerP = 2131230941;
    public static int drawableLowerQ = 2131230944;
    public static int drawableLowerR = 2131230945;
    public static int drawableLowerS = 2131231027;
    public static int drawableLowerT = 2131231029;
    public static int drawableLowerU = 2131231030;
    public static int drawableLowerV = 2131231031;
    public static int drawableLowerW = 2131231032;
    public static int drawableLowerX = 2131231033;
    public static int drawableLowerY = 2131231034;
    public static int drawableLowerZ = 2131231038;
    public static int drawableUpperA0 = 2131231315;
    public static int drawableUpperB0 = 2131231325;
    public static int drawableUpperC0 = 2131231347;
    public static int drawableUpperD0 = 2131231356;
    public static int drawableUpperE0 = 2131231357;
    public static int drawableUpperF0 = 2131231358;
    public static int drawableUpperG0 = 2131231359;
    public static int drawableUpperH0 = 2131231360;
    public static int drawableLowerA0 = 2131231221;
    public static int drawableLowerB0 = 2131231222;
    public static int drawableLowerC0 = 2131231225;
    public static int drawableLowerD0 = 2131231226;
    public static int drawableLowerE0 = 2131231229;
    public static int drawableLowerF0 = 2131231230;
    public static int drawableLowerG0 = 2131231234;
    public static int drawableLowerH0 = 2131231235;
    public static int drawableLowerI0 = 2131231251;
    public static int drawableLowerJ0 = 2131231254;
    public static int drawableLowerK0 = 2131231255;
    public static int drawableLowerL0 = 2131231258;
    public static int drawableLowerM0 = 2131231259;
    public static int drawableLowerN0 = 2131231260;
    public static int drawableLowerO0 = 2131231261;
    public static int drawableLowerP0 = 2131231262;
    public static int drawableLowerQ0 = 2131231270;
    public static int drawableLowerR0 = 2131231276;
    public static int drawableLowerS0 = 2131231287;
    public static int drawableLowerT0 = 2131231289;
    public static int drawableLowerU0 = 2131231295;
    public static int drawableLowerV0 = 2131231298;
    public static int drawableLowerW0 = 2131231305;
    public static int drawableLowerX0 = 2131231310;
    public static int drawableLowerY0 = 2131231313;
    public static int drawableLowerZ0 = 2131231314;
}
