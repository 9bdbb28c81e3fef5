/*
 * Reads the display metrics of the first Context it is given, derives the pixel size, the diagonal
 * in inches and two device-class labels, and keeps them in a single cached instance. The getters
 * then return those values. With a null context, nothing is computed, so the getters return null
 * or 0.
 */
package fr.evdevio.mesure.library.android.internal.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.math.BigDecimal;

/**
 * Classe de calcul de la résolution d'écran
 *
 */
public class DeviceUtils {

	private static DeviceUtils INSTANCE = null;

	private String supportName;
	
	private String supportNameUA;

	private Point displaySize;

	private double displayDiagonaleSize;

	private DisplayMetrics displayMetrics;

	private DeviceUtils(Context context) {
		if (context != null) {
			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			displayMetrics = new DisplayMetrics();
			display.getMetrics(displayMetrics);

			setDisplaySize();
			setDisplayDiagonalSizeAndSupportName();
		}
	}

	/**
	 * Only the first call's context counts; later calls return the cached instance and ignore
	 * their argument.
	 */
	public static DeviceUtils getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new DeviceUtils(context);
		}
		return INSTANCE;
	}

	private void setDisplaySize() {
		Point size = new Point();
		size.x = displayMetrics.widthPixels;
		size.y = displayMetrics.heightPixels;
		displaySize = size;
	}

	private void setDisplayDiagonalSizeAndSupportName() {
		supportNameUA = "android unknown";
		// With a zero dpi or size, supportName stays null, the diagonal stays 0 and supportNameUA
		// stays "android unknown".
		if (displayMetrics.xdpi > 0 && displayMetrics.ydpi > 0
				&& displayMetrics.widthPixels > 0
				&& displayMetrics.heightPixels > 0) {

			// Diagonale en pouces, tronquée à une décimale
			float widthInches = displayMetrics.widthPixels / displayMetrics.xdpi;
			float heightInches = displayMetrics.heightPixels
					/ displayMetrics.ydpi;
			double result = Math.sqrt(Math.pow(widthInches, 2)
					+ Math.pow(heightInches, 2));

			if (!Double.isNaN(result)) {
				BigDecimal bd = new BigDecimal(result);
				// ROUND_DOWN truncates rather than rounds. For example, 1080x1920 at 440 dpi gives
				// 2.45 by 4.36 inches and a diagonal of about 5.007, which becomes 5.0.
				bd = bd.setScale(1, BigDecimal.ROUND_DOWN);
				displayDiagonaleSize = bd.doubleValue();

				supportName = "android mobile";
				if (displayDiagonaleSize >= 7) {
					supportName = "android tablet";
				}
				
				// The labels use the truncated value, so a diagonal of 6.99 stays under 7 and
				// counts as a phone.
				if (displayDiagonaleSize < 7) {
					supportNameUA = "android phone";
				} else if (displayDiagonaleSize < 11) {
					supportNameUA = "android tablet";
				} else if(displayDiagonaleSize < 18) {
					supportNameUA = "android mm-apps-pc";
				} else {
					supportNameUA = "android smartTV";
				}
			}
		}
	}

	public String getSupportName() {
		return supportName;
	}
	
	public String getSupportNameUA() {
		return supportNameUA;
	}

	public Point getDisplaySize() {
		return displaySize;
	}

	public double getDisplayDiagonaleSize() {
		return displayDiagonaleSize;
	}

}
