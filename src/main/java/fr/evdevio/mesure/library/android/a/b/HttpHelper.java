/*
 * Network helpers: connectivity checks on the active network, a plain GET whose status, body
 * stream and server Date come back in an HttpResponse, stream-to-string reading, and the auth URL
 * for a serial. fetch opens the connection, then readResponse sends the request by asking for the
 * status code. The caller receives the body stream and closes it, as SessionCache does.
 */
package fr.evdevio.mesure.library.android.a.b;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import fr.evdevio.mesure.library.android.internal.EstatAgent;
import fr.evdevio.mesure.library.android.internal.util.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpHelper {

	/**
	 * With no context the network counts as available; otherwise it needs an active network that
	 * is connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		if (context != null) {
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		}
		return true;
	}

	/**
	 * Returns the ConnectivityManager type constant, or -1 when there is no context or no active
	 * network.
	 */
	public static int getNetworkType(Context context) {
		if (context != null) {
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null ? info.getType() : -1;
		}
		return -1;
	}

	public static HttpResponse fetch(String url, String contentType, Map extraHeaders) throws IOException, NoSuchAlgorithmException, KeyManagementException {
		return readResponse(openConnection(url, contentType, extraHeaders));
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static HttpURLConnection openConnection(String url, String contentType, Map extraHeaders) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		DebugLog.v("Make request : " + url);

		// Force TLS 1.2 on API levels 16 to 19
		if (Build.VERSION.SDK_INT <= 19 && Build.VERSION.SDK_INT >= 16)
			HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory());

		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		connection.setDoInput(true);
		connection.setDoOutput(false);
		connection.setUseCaches(false);
		connection.setRequestMethod("GET");

		connection.setRequestProperty("User-Agent", System.getProperty("http.agent") + " " + EstatAgent.deviceUtils.getSupportNameUA());

		if (contentType != null)
			connection.setRequestProperty("Content-Type", contentType);

		// Connection: close asks the server not to keep the connection alive; it is sent only on
		// API levels above 13.
		if (Build.VERSION.SDK_INT > 13) {
			connection.setRequestProperty("Connection", "close");
		}

		// Extra headers are applied last, so they can override User-Agent, Content-Type or
		// Connection. Keys and values must be Strings or the casts throw ClassCastException.
		if (extraHeaders != null) {
			for (Object header : extraHeaders.keySet()) {
				connection.setRequestProperty((String)header, (String)extraHeaders.get(header));
			}
		}

		return connection;
	}

	private static HttpResponse readResponse(HttpURLConnection connection) throws IOException {
		// getResponseCode sends the request and blocks until the reply arrives; a network failure
		// surfaces here as IOException.
		int code = connection.getResponseCode();
		long serverDate = connection.getHeaderFieldDate("Date", 0);
		// Only a 200 gives the normal body; every other code gives the error stream, which may be
		// null.
		return HttpResponse.of(code == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream(), code, serverDate);
	}

	public static class HttpResponse {
		public InputStream body;
		public int statusCode;
		public long serverDate;

		public static HttpResponse of(InputStream body, int code, long serverDate) {
			return new HttpResponse(body, code, serverDate);
		}

		private HttpResponse(InputStream body, int code, long serverDate) {
			this.serverDate = serverDate;
			this.body = body;
			this.statusCode = code;
		}
	}


	public static String readString(InputStream stream) throws IOException {
		return readString(stream, "UTF-8");
	}
	
	public static String readString(InputStream stream, String encoding) throws IOException {
		InputStreamReader reader = new InputStreamReader(stream, encoding != null ? encoding : "UTF-8");
		StringBuilder builder = new StringBuilder();
		// Reads in 4096-char chunks until end of stream; the stream is left open for the caller to
		// close.
		char[] chars = new char[4096];
		int read = 0;
		while ((read = reader.read(chars)) != -1)
			builder.append(chars, 0, read);
		return builder.toString();
	}


	public static String buildAuthUrl(String serial) {
		// The serial becomes the last path segment, URL-encoded with the platform default charset.
		return String.format("https://auths.estat.com/%s", URLEncoder.encode(serial));
	}
}
