package vault.timerlock;

/**
 * Holds public static int fields that are not final. Java therefore does not inline them at use
 * sites, and any code can reassign them at runtime. Values rise in declaration order but with
 * gaps.
 */
public abstract class AttrIds {
    public static int attrA = 2130771980;
    public static int attrB = 2130771993;
    public static int attrC = 2130771994;
    public static int attrD = 2130771999;
    public static int attrE = 2130772000;
    public static int attrF = 2130772001;
    public static int attrG = 2130772002;
    public static int attrH = 2130772003;
    public static int attrI = 2130772004;
    public static int attrJ = 2130772005;
    public static int attrK = 2130772006;
    public static int attrL = 2130772007;
    public static int attrM = 2130772008;
    public static int attrN = 2130772009;
    public static int attrO = 2130772011;
    public static int attrP = 2130772012;
    public static int attrQ = 2130772029;
    public static int attrR = 2130772030;
    public static int attrS = 2130772031;
    public static int attrT = 2130772032;
    public static int attrU = 2130772033;
    public static int attrV = 2130772034;
    public static int attrW = 2130772035;
    public static int attrX = 2130772040;
}
