/*
 * Holds color resource identifiers as public static ints. None is final, so any code can read or
 * reassign them; the first group is fixed numbers and the rest are read from R.color.
 */
package vault.timerlock;

public abstract class ColorIds {
    public static int colorA = 2131099676;
    public static int colorB = 2131099687;
    public static int colorC = 2131099698;
    public static int colorD = 2131099709;
    public static int colorE = 2131099719;
    /**
     * shimmerEnd and shimmerStart are the only fixed-number fields with descriptive names; the
     * others keep single-letter suffixes.
     */
    public static int shimmerEnd = 2131099721;
    public static int colorG = 2131099735;
    public static int shimmerStart = 2131099780;
    public static int colorI = 2131099792;
    public static int colorJ = 2131099793;
    public static int colorK = 2131100494;
    public static int colorL = 2131100498;
    public static int colorM = 2131100500;
    public static int colorN = 2131100504;
    public static int colorO = 2131100505;
    public static int colorP = 2131100506;
    public static int colorQ = 2131100507;
    public static int colorR = 2131100524;
    public static int colorS = 2131100532;
    public static int colorT = 2131100533;
    public static int colorU = 2131100539;
    public static int colorV = 2131100567;
    public static int colorW = 2131100569;
    public static int colorX = 2131100570;
    /**
     * From here down every value comes from R.color, so these follow the generated resource table
     * rather than fixed numbers.
     */
    public static int introSlide1 = R.color.intro_slide1;
    public static int introSlide2 = R.color.intro_slide2;
    public static int introSlide3 = R.color.intro_slide3;
    public static int introAccent = R.color.intro_accent;
    public static int introText = R.color.intro_text;
    public static int darkBackground = R.color.dark_background;
    public static int darkText = R.color.dark_text;
    public static int lightBackground = R.color.light_background;
    public static int newTabBackground = R.color.new_tab_background;
    public static int windowBackground = R.color.window_background;
    /**
     * The field name differs from the resource it reads, pattern_color.
     */
    public static int patternLockColor = R.color.pattern_color;
    public static int recoveryValueText = R.color.recoveryValueText;
    /**
     * accent, snackbarAction and editTextLine read resources with vault_ or viewer_ prefixes that
     * the field names drop.
     */
    public static int accent = R.color.vault_accent;
    public static int snackbarAction = R.color.vault_snackbar_action;
    public static int editTextLine = R.color.viewer_edit_text_line;
}
