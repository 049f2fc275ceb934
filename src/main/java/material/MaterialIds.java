package material;

/**
 * Holds resource ids of the Material library in non-final static fields, read at run time.
 */
public abstract class MaterialIds {
    public static int snackbarText = com.google.android.material.R.id.snackbar_text;
}
