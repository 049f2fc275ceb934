/*
 * Holds resource identifiers as public, non-final static ints. Despite the class name, every field
 * that reads from R takes an animation id from R.anim, and these are mixed in among fixed numeric
 * values.
 */
package vault.timerlock;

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
    /**
     * This R.anim id sits among the numeric fields and is repeated by checkAnimation at the end,
     * so both names give the same value.
     */
    public static int viewerCheckPop = R.anim.viewer_check_pop;
    public static int attrN = 2130772009;
    public static int attrO = 2130772011;
    public static int attrP = 2130772012;
    public static int attrQ = 2130772029;
    public static int attrR = 2130772030;
    public static int attrS = 2130772031;
    public static int attrT = 2130772032;
    public static int attrU = 2130772033;
    public static int attrV = 2130772034;
    /**
     * This is a second R.anim id placed between numeric entries.
     */
    public static int viewerButtonPress = R.anim.viewer_button_press;
    public static int attrX = 2130772040;
    /**
     * From here to the end every field reads R.anim, so these values follow the generated resource
     * table rather than fixed numbers.
     */
    public static int enterAnim = R.anim.enter_anim;
    public static int exitAnim = R.anim.exit_anim;
    public static int bottomEnter = R.anim.bottom_enter;
    public static int bottomExit = R.anim.bottom_exit;
    public static int clickAnimation = R.anim.click_animation;
    public static int fadeIn = R.anim.fade_in;
    public static int fadeOut = R.anim.fade_out;
    public static int overlayEnter = R.anim.overlay_enter;
    public static int overlayExit = R.anim.overlay_exit;
    public static int panelClose = R.anim.panel_close;
    public static int panelOpen = R.anim.panel_open;
    public static int tabEnter = R.anim.tab_enter;
    public static int slideshowStart = R.anim.viewer_slideshow_start;
    public static int controlsShow = R.anim.viewer_controls_show;
    public static int controlsHide = R.anim.viewer_controls_hide;
    public static int checkAnimation = R.anim.viewer_check_pop;
}
