/*
 * Measures the default display once and sorts the device by its physical screen diagonal. A lazily
 * created single instance holds the pixel size, the diagonal in inches and two labels. A null
 * context leaves every field null or zero.
 */
package fr.evdevio.mesure.library.android.core.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.math.BigDecimal;

public class Tracker {
	
	private static Tracker instance = null;
	
	private DisplayMetrics metrics;
	private Point screenSize;
	private String deviceType;
	private double diagonal;
	private String kind;
	
	private Tracker(Context context) {
		if (context != null) {
			WindowManager wmanager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wmanager.getDefaultDisplay();

			metrics = new DisplayMetrics();
			display.getMetrics(metrics);

			initScreenSize();
			computeDeviceType();
		}
	}
	
	/**
	 * Only the first context passed here is used; later calls ignore their argument.
	 */
	public static Tracker getInstance(Context context) {
		if (instance == null)
			instance = new Tracker(context);
		return instance;
	}
	
	private void initScreenSize() {
		Point newScreenSize = new Point();
		newScreenSize.x = metrics.widthPixels;
		newScreenSize.y = metrics.heightPixels;
		screenSize = newScreenSize;
	}
	
	// Classifies the device from its screen diagonal in inches
	private void computeDeviceType() {
		// This label stays when any dpi or pixel count is zero; kind then stays null and diagonal
		// stays 0.
		deviceType = "android unknown";
		if (metrics.xdpi > 0 && metrics.ydpi > 0 && metrics.widthPixels > 0 && metrics.heightPixels > 0) {			
	        // Example: 1080x1920 pixels at 480 dpi on both axes gives 2.25 by 4 inches. The
	        // diagonal is the square root of 21.0625, about 4.59.
	        float widthInches = metrics.widthPixels/metrics.xdpi;
	        float heightInches = metrics.heightPixels/metrics.ydpi;
	        double d = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
	        
	        if (!Double.isNaN(d)) {
		        BigDecimal diagonalBigDecimal = new BigDecimal(d);
		        // ROUND_DOWN cuts to one decimal, so 4.59 becomes 4.5 and 6.99 becomes 6.9, which
		        // still counts as a phone.
		        diagonal = diagonalBigDecimal.setScale(1, BigDecimal.ROUND_DOWN).doubleValue();
		        if(diagonal < 7) {
		        	kind = "android mobile";
		        } else {
		        	kind = "android tablet";
		        }
		        
		        // Below 7 is a phone, 7 up to 11 a tablet, 11 up to 18 the next class, and 18 or
		        // more a smartTV.
		        if (diagonal < 7) {
		        	deviceType = "android phone";
		        } else if (diagonal < 11) {
		        	deviceType = "android tablet";
		        } else if (diagonal < 18) {
		        	deviceType = "android mm-apps-pc";
		        } else {
		        	deviceType = "android smartTV";
		        }
	        }
		}
	}
	
	public String getKind() {
		return kind;
	}
	
	public String getDeviceType() {
		return deviceType;
	}
	
	public Point getScreenSize() {
		return screenSize;
	}
	
	public double getDiagonal() {
		return diagonal;
	}
		
}
