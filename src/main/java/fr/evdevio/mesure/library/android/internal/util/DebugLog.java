package fr.evdevio.mesure.library.android.internal.util;

import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 
 * Classe utilitaire permettant d'afficher les logs dans la LogCat
 *
 */
public class DebugLog {
	
	/**
	 * Tag pour l'affichage dans le LogCat 
	 */
	private static final String TAG = "Estat";

	/**
	 *  Si sLogEnabled=true alors les logs sont activés, sinon désactivés.
	 */
	public static void setLog(boolean logEnabled) {
		sLogEnabled.set(logEnabled);
	}
	/**
	 * Logging starts disabled; only setLog(true) makes log() write anything. The AtomicBoolean is
	 * shared by every thread calling the static helpers.
	 */
	private static volatile AtomicBoolean sLogEnabled = new AtomicBoolean(false);

	/**
	 * Drops the message when logging is off; otherwise writes it under the fixed tag with the
	 * given android.util.Log priority.
	 */
	public static void log(int priority, String message) {
		if (sLogEnabled.get()) {
			Log.println(priority, TAG, message);
		}
	}

	public static void d(String message) {
		log(Log.DEBUG, message);
	}

	public static void e(String message) {
		log(Log.ERROR, message);
	}

	public static void i(String message) {
		log(Log.INFO, message);
	}

	public static void v(String message) {
		log(Log.VERBOSE, message);
	}
}
