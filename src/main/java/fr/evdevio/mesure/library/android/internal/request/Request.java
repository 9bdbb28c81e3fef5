/*
 * Base for a serializable measurement hit. The constructor copies the tagger's id, serial and
 * custom data, then fills a parameter map with device, installation and tagger level values.
 * makeUri later turns that map into a URL on a host taken from an AuthInfo. Subclasses add their
 * own keys to the same map through addParam and decide whether a session is needed. A request
 * created without connectivity goes to the disconnected host and carries a timestamp built from
 * its creation date and the server clock offset.
 */
package fr.evdevio.mesure.library.android.internal.request;

import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Build;

import fr.evdevio.mesure.library.android.Tagger;
import fr.evdevio.mesure.library.android.internal.EstatAgent;
import fr.evdevio.mesure.library.android.internal.auth.AuthInfo;
import fr.evdevio.mesure.library.android.a.b.HttpHelper;
import fr.evdevio.mesure.library.android.core.util.Installation;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public abstract class Request implements Serializable {

	private static final long serialVersionUID = 1L;

	private static transient Random sRnd = new Random();

	protected String mSerial;
	protected String mCustomData;
	protected boolean mShouldRenewSessionAfterHit;
	protected boolean mHasConnectivity;
	protected HashMap<String, String> mParameters;
	protected int mTaggerId;
	protected String mSession;
	protected long mCreationDate;

	/**
	 * mCustomData is assigned before makeCommonRequestParameters runs, because that method reads
	 * it for crmid. Moving the call earlier would drop that parameter.
	 */
	public Request(Tagger tagger, boolean shouldRenewSessionAfterHit, boolean hasConnectivity) {
		mTaggerId = tagger.getId();
		mSerial = tagger.getSerial();
		mCustomData = tagger.getCustomData();
		mShouldRenewSessionAfterHit = shouldRenewSessionAfterHit;
		mHasConnectivity = hasConnectivity;
		mParameters = makeCommonRequestParameters(tagger, new HashMap<String, String>());
		setCreationDate(System.currentTimeMillis());
	}

	/**
	 * Leaves every field at its Java default, so the parameter map stays null until something
	 * assigns it.
	 */
	public Request() {
		super();
	}

	protected HashMap<String, String> makeCommonRequestParameters(Tagger tagger, HashMap<String, String> params) {

		Point displaySize = EstatAgent.deviceUtils.getDisplaySize();

		addParam("tag_type", "apps", params);
		addParam("tn", "android", params);
		addParam("scp", "32", params);
		addParam("scw", String.valueOf(displaySize.x), params);
		addParam("sch", String.valueOf(displaySize.y), params);
		// A new random int for each request, which may be negative.
		addParam("n", String.valueOf(sRnd.nextInt()), params);
		addParam("v", "5.12", params);
		addParam("uid", Installation.getInstallationId(EstatAgent.getContext()), params);
		addParam("crmid", mCustomData, params);
		addParam("ds", String.valueOf(EstatAgent.deviceUtils.getDisplayDiagonaleSize()), params);
		addParam("m_os", EstatAgent.deviceUtils.getSupportName(), params);
		addParam("m_fw", Build.VERSION.RELEASE, params);
		// Tagger level and media values are cut to 256 characters. For example, a 300-character
		// level keeps characters 0 to 255.
		addParam("ml1", tagger.getNewLevel1(), 256, params);
		addParam("ml2", tagger.getNewLevel2(), 256, params);
		addParam("ml3", tagger.getNewLevel3(), 256, params);
		addParam("ml4", tagger.getNewLevel4(), 256, params);
		addParam("ml5", tagger.getNewLevel5(), 256, params);
		addParam("ml6", tagger.getNewLevel6(), 256, params);
		addParam("ml7", tagger.getNewLevel7(), 256, params);
		addParam("ml8", tagger.getNewLevel8(), 256, params);
		addParam("ml9", tagger.getNewLevel9(), 256, params);
		addParam("ml10", tagger.getNewLevel10(), 256, params);
		addParam("ml11", tagger.getNewLevel11(), 256, params);
		addParam("msCid", tagger.getMediaContentId(), 256, params);
		addParam("msDm", tagger.getMediaDiffMode(), 256, params);
		addParam("msCh", tagger.getMediaChannel(), 256, params);
		addParam("miCh", tagger.getNetMeasurement(), 256, params);

		return params;
	}

	protected void addParam(String key, String value, HashMap<String, String> params) {
		addParam(key, value, -1, params);
	}

	/**
	 * Null or empty values are not stored, so an earlier value under the same key stays. A
	 * positive maxSize truncates the value, while zero or a negative size keeps the full string.
	 */
	protected void addParam(String key, String value, int maxSize, HashMap<String, String> params) {
		if (value != null && !value.equals("")) {
			params.put(key, (maxSize > 0) ? value.substring(0, Math.min(maxSize, value.length())) : value);
		}
	}

	public String getSerial() {
		return mSerial;
	}

	public boolean shouldRenewSessionAfterHit() {
		return mShouldRenewSessionAfterHit;
	}

	protected HashMap<String, String> getParameters() {
		return mParameters;
	}

	public String getSession() {
		return mSession;
	}

	public void setSession(String session) {
		mSession = session;
	}

	public int getTaggerId() {
		return mTaggerId;
	}

	public abstract boolean doesNeedSession();

	public long getCreationDate() {
		return mCreationDate;
	}

	public String makeUri(AuthInfo auth, String session, long timestampDelta) {
		StringBuilder sb = new StringBuilder();
		if (isDisconnected()) {
			sb.append(auth.disconnectedHost);
		} else {
			sb.append(auth.host);
		}
		sb.append(mSerial);
		sb.append("?");
		// m_ntwk is written into mParameters itself, so each call replaces it with the network
		// type current at send time.
		addParam("m_ntwk", getNetworkTypeAsString(EstatAgent.getContext()), mParameters);
		if (isDisconnected()) {
			// Gives seconds in server time. For example, a creation date of 10,000 ms with an
			// offset of 2,500 gives ts 12 after integer division.
			addParam("ts", String.valueOf((mCreationDate + timestampDelta) / 1000), mParameters);
		}
		// Copying the map into a TreeMap sorts the keys alphabetically, so the same parameters
		// always produce the same query order. Values are still read from mParameters.
		Map<String, String> params = new TreeMap<String, String>(mParameters);
		int index = 0;
		for (String key : params.keySet()) {
			if (index > 0) {
				sb.append("&");
			}
			sb.append(key);
			sb.append("=");
			// URLEncoder.encode without a charset uses the platform default encoding.
			sb.append(URLEncoder.encode(mParameters.get(key)));
			index++;
		}
		return sb.toString();
	}

	/**
	 * Any type not listed maps to Unknown. All mobile subtypes collapse to Gsm, and WiMAX counts
	 * as Wifi.
	 */
	protected static String getNetworkTypeAsString(Context context) {
		String networkType = "";
		switch (HttpHelper.getNetworkType(context)) {
		case ConnectivityManager.TYPE_MOBILE:
		case ConnectivityManager.TYPE_MOBILE_MMS:
		case ConnectivityManager.TYPE_MOBILE_SUPL:
		case ConnectivityManager.TYPE_MOBILE_DUN:
		case ConnectivityManager.TYPE_MOBILE_HIPRI:
			networkType = "Gsm";
			break;
		case ConnectivityManager.TYPE_WIFI:
		case ConnectivityManager.TYPE_WIMAX:
			networkType = "Wifi";
			break;
		default:
			networkType = "Unknown";
			break;
		}
		return networkType;
	}

	public boolean isDisconnected() {
		return !mHasConnectivity;
	}

	public void setCreationDate(long date) {
		mCreationDate = date;
	}

	/**
	 * Hook for replaying a request stored while disconnected; does nothing by default.
	 */
	public void reviveDisconnectedRequest() {

	}

}
