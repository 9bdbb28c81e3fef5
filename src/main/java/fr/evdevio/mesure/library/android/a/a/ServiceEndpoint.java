/*
 * Holds where and whether hits for one serial may be sent: a base URL, a streaming flag and an
 * access level. isAllowed asks the access level, passing the private opt-out flag that only optOut
 * sets. FULL ignores that flag, RESTRICTED allows sending until opt-out, and DENIED never allows
 * it.
 */
package fr.evdevio.mesure.library.android.a.a;

public class ServiceEndpoint {

	public enum AccessLevel {
		FULL { @Override protected boolean check(boolean isOptedOut) { return true; } }, 
		RESTRICTED { @Override protected boolean check(boolean isOptedOut) { return !isOptedOut; } },
		DENIED { @Override protected boolean check(boolean isOptedOut) { return false; } };

		protected abstract boolean check(boolean isOptedOut);
	}

	private boolean optedOut;
	public AccessLevel accessLevel;
	public String serial, baseUrl;
	public boolean streaming;

	public ServiceEndpoint(String serial, AccessLevel accessLevel, String baseUrl) {
		this(serial, accessLevel, baseUrl, false);
	}

	private ServiceEndpoint(String serial, AccessLevel accessLevel, String baseUrl, boolean streaming) {
		this.serial = serial;
		this.accessLevel = accessLevel;
		this.baseUrl = baseUrl;
		this.streaming = streaming;
		this.optedOut = false;
	}

	/**
	 * The default endpoint is marked streaming and gets FULL access, so isAllowed stays true even
	 * after optOut.
	 */
	public static ServiceEndpoint createDefault(String serial) {
		return new ServiceEndpoint(serial, AccessLevel.FULL, "https://prof.estat.com/m/web/", true);
	}
	
	public boolean isAllowed() {
		return accessLevel.check(optedOut);
	}

	public void optOut() {
		optedOut = true;
	}

}
