/*
 * Caches, for each tagger id and serial pair, the AuthInfo and session string that requests need,
 * and fetches both from the auth endpoint on a cache miss. getAuth and getSession each look in
 * their own concurrent map. A miss in either runs one fetch that refills both entries, so a
 * session miss also replaces the cached AuthInfo. A failed or unreadable reply still stores
 * values: a FULL default AuthInfo and a random session. The fetch also records the
 * server-minus-device clock offset, which requests later use to timestamp hits that were stored
 * while offline.
 */
package fr.evdevio.mesure.library.android.internal.auth;

import fr.evdevio.mesure.library.android.a.b.HttpHelper;
import fr.evdevio.mesure.library.android.internal.util.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class AuthManager {

	/**
	 * Carries a parsed reply from parseAuthAndSession to retrieveAuthAndSession. A null field
	 * there keeps the matching default.
	 */
	private static class AuthAndSession {
		public AuthInfo authInfo;
		public String session;

		public static AuthAndSession create(AuthInfo authInfo, String session) {
			AuthAndSession o = new AuthAndSession();
			o.authInfo = authInfo;
			o.session = session;
			return o;
		}
	}

	/**
	 * Map key built from the tagger id and the serial. equals and hashCode both use these two
	 * fields, and a null serial matches only another null serial.
	 */
	private static class Key {
		public static Key create(int taggerId, String serial) {
			return new Key(taggerId, serial);
		}

		private int mId;
		private String mSerial;

		private Key(int id, String serial) {
			mId = id;
			mSerial = serial;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + mId;
			result = prime * result + ((mSerial == null) ? 0 : mSerial.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Key other = (Key) obj;
			if (mId != other.mId)
				return false;
			if (mSerial == null) {
				if (other.mSerial != null)
					return false;
			} else if (!mSerial.equals(other.mSerial))
				return false;
			return true;
		}

	}

	/**
	 * Server time minus device time in milliseconds. It starts at 0 and only a reply with a
	 * positive server date sets it.
	 */
	private static final AtomicLong sTimestampDifferenceBetweenServerAndDevice = new AtomicLong();

	private static final ConcurrentHashMap<Key, AuthInfo> sAuthMap = new ConcurrentHashMap<Key, AuthInfo>();
	private static final ConcurrentHashMap<Key, String> sSessionMap = new ConcurrentHashMap<Key, String>();

	/**
	 * Synchronized on the class, so a second caller missing the same key waits and then reads the
	 * entry that the first fetch stored.
	 */
	public static synchronized String getSession(int taggerId, String serial) {
		String session = getSessionFromCache(taggerId, serial);
		if (session == null) {
			// Cache miss.
			session = retrieveSession(taggerId, serial);
		}
		return session;
	}

	/**
	 * Removing only the session makes the next getSession fetch again, and that fetch also
	 * overwrites the cached AuthInfo for the same key.
	 */
	public static String removeSession(int taggerId, String serial) {
		return sSessionMap.remove(Key.create(taggerId, serial));
	}

	public static synchronized AuthInfo getAuth(int taggerId, String serial) {
		AuthInfo auth = getAuthFromCache(taggerId, serial);
		if (auth == null) {
			// Cache miss.
			auth = retrieveAuth(taggerId, serial);
		}
		return auth;
	}

	public static long getTimestampDifferenceBetweenServerAndDevice() {
		return sTimestampDifferenceBetweenServerAndDevice.get();
	}

	public static String getSessionFromCache(int taggerId, String serial) {
		return sSessionMap.get(Key.create(taggerId, serial));
	}

	public static AuthInfo getAuthFromCache(int taggerId, String serial) {
		return sAuthMap.get(Key.create(taggerId, serial));
	}

	private static void setSessionInCache(int taggerId, String serial, String session) {
		sSessionMap.put(Key.create(taggerId, serial), session);
	}

	private static String retrieveSession(int taggerId, String serial) {
		retrieveAuthAndSession(taggerId, serial);
		return getSessionFromCache(taggerId, serial);
	}

	/**
	 * Fallback session: a random long written as decimal text, which may carry a minus sign.
	 */
	private static String makeDefaultSession() {
		return String.valueOf((new Random()).nextLong());
	}

	private static void setAuthInCache(int taggerId, String serial, AuthInfo auth) {
		sAuthMap.put(Key.create(taggerId, serial), auth);
	}

	private static AuthInfo retrieveAuth(int taggerId, String serial) {
		retrieveAuthAndSession(taggerId, serial);
		return getAuthFromCache(taggerId, serial);
	}

	private static void retrieveAuthAndSession(int taggerId, String serial) {
		DebugLog.v(String.format(Locale.getDefault(), "retrieveAuthAndSession for tagger %d and serial %s", taggerId, serial));

		AuthAndSession res = null;
		try {
			HttpHelper.HttpResponse response = HttpHelper.fetch(HttpHelper.buildAuthUrl(serial), null, null);
			// Example: a server date of 1,000,500 ms and a device clock of 1,000,000 ms store an
			// offset of +500.
			if (response.serverDate > 0) {
				sTimestampDifferenceBetweenServerAndDevice.set(response.serverDate - System.currentTimeMillis());
			}
			// A 401 body is parsed the same way as a 200 body. Any other status, or a null body,
			// leaves res null and the defaults below apply.
			if ((response.statusCode == HttpURLConnection.HTTP_OK || response.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) && response.body != null) {
				InputStream is = response.body;
				try {
					String content = HttpHelper.readString(is);
					res = parseAuthAndSession(serial, content);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Closing in finally releases the stream even when reading or parsing throws.
					is.close();
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException | KeyManagementException | NoSuchAlgorithmException | IllegalArgumentException e) {
			e.printStackTrace();
		}

		AuthInfo defaultAuth = AuthInfo.makeDefault(serial);

		AuthInfo newAuth = defaultAuth;
		String newSession = makeDefaultSession();

		if (res != null) {
			if (res.authInfo != null) {
				newAuth = res.authInfo;
			}
			if (res.session != null) {
				newSession = res.session;
			}
		}

		// Both maps are written on every call, whether the fetch worked or not, so the lookups in
		// retrieveSession and retrieveAuth find an entry.
		setAuthInCache(taggerId, serial, newAuth);
		setSessionInCache(taggerId, serial, newSession);
	}

	/**
	 * Expects exactly access=X|host=Y|cmsVI=Z; any other shape returns null. A host containing '='
	 * or '|' splits into more parts and is rejected. An unknown access value makes valueOf throw
	 * IllegalArgumentException, which the caller treats as a failed reply.
	 */
	private static AuthAndSession parseAuthAndSession(String serial, String authdata) {
		AuthAndSession res = null;
		// Example: access=restricted|host=h|cmsVI="s1" splits into six parts. The key names are
		// matched ignoring case, and the result is RESTRICTED access, host h and session s1 once
		// the quotes are stripped.
		String[] parts = authdata.split("([\\|=])");
		if (parts.length == 6 && parts[0].equalsIgnoreCase("access") && parts[2].equalsIgnoreCase("host") && parts[4].equalsIgnoreCase("cmsVI")) {
			AuthInfo.AuthAccess access = AuthInfo.AuthAccess.valueOf(parts[1].toUpperCase(Locale.ENGLISH));
			String host = parts[3];
			String session = parts[5].replace("\"", "");
			res = AuthAndSession.create(new AuthInfo(serial, access, host), session);
		}
		return res;
	}

}
