/*
 * Serializable base for measurement hits. The constructor captures the tagger id, serial and
 * custom data, fills a parameter map with device, screen and tagger level values, and stamps the
 * session start. Subclasses add their own parameters through putParam, which skips null or empty
 * values and can truncate them. buildUrl then adds the network type and, for non-streaming
 * requests, a ts timestamp, and writes every parameter sorted by key after the base URL and
 * serial.
 */
package fr.evdevio.mesure.library.android.a.c;

import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Build;

import fr.evdevio.mesure.library.android.Tagger;
import fr.evdevio.mesure.library.android.a.RequestQueue;
import fr.evdevio.mesure.library.android.a.a.ServiceEndpoint;
import fr.evdevio.mesure.library.android.a.b.HttpHelper;
import fr.evdevio.mesure.library.android.core.util.Installation;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Random;
import java.util.TreeMap;

public abstract class BaseRequest implements Serializable {

	/**
	 * Shared by every request and used only for the n parameter, a fresh random int per request.
	 */
	private static transient Random random = new Random();

	protected HashMap<String, String> params;
	protected String serial;
	protected String customData;
	protected boolean stream, renewSession;
	protected long sessionStart;
	protected int taggerId;
	protected String label;
	
	public BaseRequest() { }

	public BaseRequest(Tagger tagger, boolean renewSession, boolean stream) {
		this.taggerId = tagger.getId();
		this.serial = tagger.getSerial();
		this.customData = tagger.getCustomData();
		this.renewSession = renewSession;
		this.stream = stream;
		// customData is assigned before this call because buildBaseParams reads it for crmid.
		this.params = buildBaseParams(tagger, new HashMap<String, String>());
		setSessionStart(System.currentTimeMillis());
	}
	
	protected HashMap<String, String> buildBaseParams(Tagger tagger, HashMap<String, String> map) {
		// Screen size, diagonal and kind come from the shared RequestQueue tracker, which must be
		// set before any request is built.
		Point point = RequestQueue.tracker.getScreenSize();
		putParam("tag_type", "apps", map);
		putParam("tn", "android", map);
		putParam("scp", "32", map);
		putParam("scw", String.valueOf(point.x), map);
		putParam("sch", String.valueOf(point.y), map);
		putParam("n", String.valueOf(random.nextInt()), map);
		putParam("v", "5.12.6", map);
		putParam("uid", Installation.getInstallationId(RequestQueue.getContext()), map);
		putParam("crmid", customData, map);
		putParam("ds", String.valueOf(RequestQueue.tracker.getDiagonal()), map);
		putParam("m_os", RequestQueue.tracker.getKind(), map);
		putParam("m_fw", Build.VERSION.RELEASE, map);
		// Level and media values are cut to 256 chars, e.g. a 300-char level keeps its first 256.
		putParam("ml1", tagger.getNewLevel1(), 256, map);
		putParam("ml2", tagger.getNewLevel2(), 256, map);
		putParam("ml3", tagger.getNewLevel3(), 256, map);
		putParam("ml4", tagger.getNewLevel4(), 256, map);
		putParam("ml5", tagger.getNewLevel5(), 256, map);
		putParam("ml6", tagger.getNewLevel6(), 256, map);
		putParam("ml7", tagger.getNewLevel7(), 256, map);
		putParam("ml8", tagger.getNewLevel8(), 256, map);
		putParam("ml9", tagger.getNewLevel9(), 256, map);
		putParam("ml10", tagger.getNewLevel10(), 256, map);
		putParam("ml11", tagger.getNewLevel11(), 256, map);
		putParam("msCid", tagger.getMediaContentId(), 256, map);
		putParam("msDm", tagger.getMediaDiffMode(), 256, map);
		putParam("msCh", tagger.getMediaChannel(), 256, map);
		putParam("miCh", tagger.getNetMeasurement(), 256, map);
		return map;
	}
	
	protected void putParam(String key, String value, HashMap<String, String> map) {
		putParam(key, value, -1, map);
	}

	protected void putParam(String key, String value, int maxLength, HashMap<String, String> map) {
		// A null or empty value is skipped and leaves any earlier value for that key in place. A
		// maxLength of 0 or less means no truncation.
		if (value != null && !value.equals("")) {
			map.put(key, maxLength > 0 ? value.substring(0, Math.min(maxLength, value.length())) : value);
		}
	}
	
	public String getSerial() {
		return serial;
	}

	public boolean isRenewSession() {
		return renewSession;
	}

	protected HashMap<String, String> getParams() {
		return params;
	}
	
	public abstract boolean isRenewable();

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getTaggerId() {
		return taggerId;
	}

	public long getSessionStart() {
		return sessionStart;
	}
	
	protected static String connectionType(Context context) {
		// Maps the active network type to Wifi, Gsm or Unknown; with no network or no context the
		// type is -1, which gives Unknown.
		switch (HttpHelper.getNetworkType(context)) {
			case ConnectivityManager.TYPE_WIFI:
			case ConnectivityManager.TYPE_WIMAX:
				return "Wifi";
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_MOBILE_DUN:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
			case ConnectivityManager.TYPE_MOBILE_MMS:
			case ConnectivityManager.TYPE_MOBILE_SUPL:
				return "Gsm";
			default:
				return "Unknown";
		}
	}
	
	public void reset() { }
	
	public String buildUrl(ServiceEndpoint endpoint, String session, long serverTimeOffset) {
		StringBuilder builder = new StringBuilder();
		// Non-streaming requests always go to the fixed timestamp host; streaming ones use the
		// endpoint's baseUrl.
		if (hasTimestamp()) {
			builder.append("https://c.estat.com/m/web/");
		} else {
			builder.append(endpoint.baseUrl);
		}
		builder.append(serial).append("?");
		// These puts change the stored params, so each call to buildUrl overwrites m_ntwk and ts
		// with current values.
		putParam("m_ntwk", connectionType(RequestQueue.getContext()), params);

		if (hasTimestamp())
			putParam("ts", String.valueOf((sessionStart + serverTimeOffset) / 1000), params);

		// Parameters are written in key order
		TreeMap<String, String> sorted = new TreeMap<String, String>( params );
		// The counter puts & before every pair but the first, e.g. a=1&b=2. Values are
		// URL-encoded; keys are written as they are.
		int i = 0;
		for (Object key : sorted.keySet()) {
			if (i>0)
				builder.append("&");
			builder.append( key );
			builder.append("=");
			builder.append(URLEncoder.encode(params.get( key )));
			i ++;
		}
		return builder.toString();
	}

	/**
	 * Only the stream flag decides both the host and whether ts is sent.
	 */
	public boolean hasTimestamp() {
		return !stream;
	}

	public void setSessionStart(long sessionStart) {
		this.sessionStart = sessionStart;
	}

}
