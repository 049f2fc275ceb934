/*
 * Stand-in for one page of the minified onboarding library (g6; no registry serves it): title,
 * description and image, with background colour k, title colour n, description colour l and the
 * text sizes o (title) and m (description), in sp.
 */
package g6;

public class d_2 {
    final String title;
    final String description;
    final int imageRes;
    int backgroundColorRes;
    int titleColorRes;
    int descriptionColorRes;
    float titleSize = 26;
    float descriptionSize = 16;

    public d_2(String title, String description, int imageRes) {
        this.title = title;
        this.description = description;
        this.imageRes = imageRes;
    }

    public void k(int colorRes) {
        backgroundColorRes = colorRes;
    }

    public void n(int colorRes) {
        titleColorRes = colorRes;
    }

    public void l(int colorRes) {
        descriptionColorRes = colorRes;
    }

    public void o(float sp) {
        titleSize = sp;
    }

    public void m(float sp) {
        descriptionSize = sp;
    }
}
