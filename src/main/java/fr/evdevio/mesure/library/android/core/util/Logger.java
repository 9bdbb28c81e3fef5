package fr.evdevio.mesure.library.android.core.util;

import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Classe d'affichage des logs sous le tag "Estat".
 * Les logs sont desactives par defaut.
 */
public class Logger {

	/**
	 * The flag starts false, so print() writes nothing until setLog(true) is called.
	 */
	private static volatile AtomicBoolean     enabled = new AtomicBoolean( false );

	/**
	 * Fonction permettant d'activer et desactiver les logs
	 * 
	 * @param enabled sur vrai, active les logs, sur faux desactive les logs
	 */
	public static void setLog( final boolean enabled ) {
		// An atomic set means a change made on one thread is seen by print() on any other thread.
		Logger.enabled.set( enabled );
	}

	/**
	 * Affiche le message avec la priorite donnee, si les logs sont actives.
	 * 
	 * @param logType priorite android.util.Log
	 * @param msg message a afficher
	 */
	public static void print( final int logType, final String msg ) {
		// When logs are disabled the message is dropped and never reaches Log.println.
		if ( Logger.enabled.get() ) {
			Log.println( logType, "Estat", msg );
		}
	}

	public static void error( final String msg ) {
		Logger.print( Log.ERROR, msg );
	}

	public static void info( final String msg ) {
		Logger.print( Log.INFO, msg );
	}

	public static void verbose( final String msg ) {
		Logger.print( Log.VERBOSE, msg );
	}

}
