/*
 * Converts between dp and pixels using the system display density, which is read once at class
 * load, and puts a view on a software layer.
 */
package widgets;

import android.content.res.Resources;
import android.graphics.Paint;
import android.view.View;

public abstract class DisplayUtil {
	public static final float density = Resources.getSystem().getDisplayMetrics().density;
	public static final float scaledDensity = Resources.getSystem().getDisplayMetrics().scaledDensity;

	/**
	 * Rounds half away from zero: at density 2, 1.3 dp gives 3 px and -1.3 dp gives -3 px.
	 */
	public static int dpToPx(float value) {
		if (value < 0) {
			return -(int) (-value * density + 0.5f);
		}
		else {
			return (int) (value * density + 0.5f);
		}
	}

	/**
	 * Subtracts half a pixel and then truncates: at density 2, 5 px gives 2 dp.
	 */
	public static int pxToDp(int value) {
		if (value < 0) {
			return -(int) ((-value - 0.5f) / density);
		}
		else {
			return (int) ((value - 0.5f) / density);
		}
	}

	public static void setSoftwareLayer(View view) {
		ViewLayerHelper.setLayerType(view, View.LAYER_TYPE_SOFTWARE, null);
	}

	private static abstract class ViewLayerHelper {
		public static void setLayerType(View view, int type, Paint paint) {
			view.setLayerType(type, paint);
		}
	}
}
