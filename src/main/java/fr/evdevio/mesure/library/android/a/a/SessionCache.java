/*
 * Keeps a session id and a ServiceEndpoint for each pair of tagger id and serial, and fetches both
 * together from an auth server the first time either is needed. getSessionId and getEndpoint look
 * in the maps first. On a miss, refreshSession does one GET, records the server clock offset from
 * the Date header, parses the reply and stores both values. Both getters are synchronized, so a
 * second caller waiting on a miss finds the stored values instead of fetching again; the find
 * methods read without locking.
 */
package fr.evdevio.mesure.library.android.a.a;

import fr.evdevio.mesure.library.android.a.b.HttpHelper;
import fr.evdevio.mesure.library.android.a.b.HttpHelper.HttpResponse;
import fr.evdevio.mesure.library.android.internal.util.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class SessionCache {
	
	// Offset between the server clock and the local clock
	private static final AtomicLong serverTimeOffset = new AtomicLong();
	private static final ConcurrentHashMap<CacheKey, ServiceEndpoint> endpoints = new ConcurrentHashMap<SessionCache.CacheKey, ServiceEndpoint>();
	private static final ConcurrentHashMap<CacheKey, String> sessionIds = new ConcurrentHashMap<SessionCache.CacheKey, String>();

	public static synchronized String getSessionId(int taggerId, String serial) {
		String session = findSessionId(taggerId, serial);
		if (session == null)
			session = fetchSessionId(taggerId, serial);
		return session;
	}

	/**
	 * Only the session id is dropped and the endpoint stays cached; the next getSessionId
	 * refetches and overwrites the endpoint as well.
	 */
	public static String removeSessionId(int taggerId, String serial) {
		return sessionIds.remove(CacheKey.of(taggerId, serial));
	}

	public static synchronized ServiceEndpoint getEndpoint(int taggerId, String serial) {
		ServiceEndpoint endpoint = findEndpoint(taggerId, serial);
		if (endpoint == null)
			endpoint = fetchEndpoint(taggerId, serial);
		return endpoint;
	}

	/**
	 * Server time minus local time in milliseconds, e.g. server 1000
	 * ms ahead gives 1000.
	 */
	public static long getServerTimeOffset() {
		return serverTimeOffset.get();
	}

	public static String findSessionId(int taggerId, String serial) {
		return sessionIds.get(CacheKey.of(taggerId, serial));
	}

	public static ServiceEndpoint findEndpoint(int taggerId, String serial) {
		return endpoints.get(CacheKey.of(taggerId, serial));
	}

	private static void storeSessionId(int taggerId, String serial, String sessionId) {
		sessionIds.put(CacheKey.of(taggerId, serial), sessionId);
	}

	private static String fetchSessionId(int taggerId, String serial) {
		refreshSession(taggerId, serial);
		return findSessionId(taggerId, serial);
	}

	private static String randomToken() {
		return String.valueOf( new Random().nextLong() );
	}

	private static void storeEndpoint(int taggerId, String serial, ServiceEndpoint endpoint) {
		endpoints.put(CacheKey.of(taggerId, serial), endpoint);
	}

	private static ServiceEndpoint fetchEndpoint(int taggerId, String serial) {
		refreshSession(taggerId, serial);
		return findEndpoint(taggerId, serial);
	}

	private static void refreshSession(int taggerId, String serial) {
		DebugLog.v(String.format(Locale.getDefault(), 
				"retrieveAuthAndSession for tagger %d and serial %s", taggerId, serial));
		SessionResult result = null;
		try {
			HttpResponse response = HttpHelper.fetch(HttpHelper.buildAuthUrl(serial), null, null);
			// getHeaderFieldDate returns the 0 default when Date is missing or unparsable, so the
			// offset keeps its previous value; e.g. server date 10000 with local time 9000 stores
			// 1000.
			if (response.serverDate > 0)
				serverTimeOffset.set(response.serverDate - System.currentTimeMillis());
			// A 401 reply body is parsed the same way as a 200 one. For codes other than 200,
			// readResponse hands over the error stream, which can be null, hence the body check.
			if ((response.statusCode == HttpURLConnection.HTTP_OK || response.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) && response.body != null) {
				InputStream is = response.body;
				try {
					result = parseSession(serial, HttpHelper.readString(is));
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// The stream is closed even when reading fails; a failure in close itself goes
					// to the outer catch and is printed.
					is.close();
				}
			}
		} catch (IOException | KeyManagementException | NoSuchAlgorithmException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		// Whatever happened above, both maps get an entry here: a failed request, an unparsable
		// reply or a missing field yields the default endpoint and a random numeric token as the
		// session id.
		ServiceEndpoint endpoint = result != null && result.endpoint != null ? result.endpoint : ServiceEndpoint.createDefault(serial);
		String session = result != null && result.sessionId != null ? result.sessionId : randomToken();
		storeEndpoint(taggerId, serial, endpoint);
		storeSessionId(taggerId, serial, session);
	}

	private static SessionResult parseSession(String serial, String auth) {
		// Splitting on | and = turns a reply like access=full|host=H|cmsVI="S" into six tokens,
		// with names at even indexes and values at odd ones; any other token count or name order
		// yields null.
		String[] values = auth.split("([\\|=])");
		if (values.length == 6 && values[0].equalsIgnoreCase("access") && values[2].equalsIgnoreCase("host") && values[4].equalsIgnoreCase("cmsVI")) {
			// An unknown access name makes valueOf throw IllegalArgumentException, which the
			// caller treats as a failed reply.
			ServiceEndpoint.AccessLevel accessLevel = ServiceEndpoint.AccessLevel.valueOf(values[1].toUpperCase(Locale.ENGLISH));
			String host = values[3];
			// Quotes are stripped from the session value, so "S" becomes S.
			String session = values[5].replace("\"", "");
			// The host value becomes the endpoint's baseUrl as is, and this endpoint is not
			// streaming.
			return SessionResult.of(new ServiceEndpoint(serial, accessLevel, host), session);
		}
		return null;
	}

	/**
	 * Result of one parsed reply; parseSession builds it only with both fields set.
	 */
	private static class SessionResult {
		public ServiceEndpoint endpoint;
		public String sessionId;

		public static SessionResult of(ServiceEndpoint endpoint, String sessionId) {
			SessionResult result = new SessionResult();
			result.endpoint = endpoint;
			result.sessionId = sessionId;
			return result;
		}
	}

	/**
	 * Map key pairing tagger id with serial. equals and hashCode both use the two fields, and a
	 * null serial equals only another null serial, so the new instances made by of still find
	 * existing entries.
	 */
	private static class CacheKey {
		private int taggerId;
		private String serial;

		public static CacheKey of(int taggerId, String serial) {
			return new CacheKey(taggerId, serial);
		}

		private CacheKey(int taggerId, String serial) {
			this.taggerId = taggerId;
			this.serial = serial;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + taggerId;
			result = prime * result + (serial == null ? 0 : serial.hashCode());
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
			CacheKey other = (CacheKey) obj;
			if (taggerId != other.taggerId)
				return false;
			if (serial == null) {
				if (other.serial != null)
					return false;
			} else if (!serial.equals(other.serial))
				return false;
			return true;
		}

	}
}
