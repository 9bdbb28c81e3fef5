/*
 * Holds the access level, target hosts and serial for one measurement account, and decides for
 * each hit whether sending is allowed. canSend passes the instance's first-hit flag, which only
 * firstHitHasBeenSent sets, to the access level's rule. FULL always allows sending, RESTRICTED
 * allows it only until that flag is set, and DENIED never allows it.
 */
package fr.evdevio.mesure.library.android.internal.auth;

public class AuthInfo {

	public static enum AuthAccess {
		FULL {
			@Override
			protected boolean canSend(boolean hasFirstHitBeenSent) {
				return true;
			}
		},
		RESTRICTED {
			@Override
			protected boolean canSend(boolean hasFirstHitBeenSent) {
				return !hasFirstHitBeenSent;
			}
		},
		DENIED {
			@Override
			protected boolean canSend(boolean hasFirstHitBeenSent) {
				return false;
			}
		};
		/**
		 * Each constant supplies its own rule, and the argument is the owning instance's one-way
		 * first-hit flag.
		 */
		protected abstract boolean canSend(boolean hasFirstHitBeenSent);
	}

	public String disconnectedHost = "http://c.measure.example/m/web/";
	public String host;
	public AuthAccess access;
	public String serial;
	public boolean isDefault;

	private boolean mHasFirstHitBeenSent;

	/**
	 * Used as the fallback when the auth reply is missing or unreadable: FULL access, with
	 * isDefault set to true.
	 */
	public static AuthInfo makeDefault(String serial) {
		return new AuthInfo(serial, AuthAccess.FULL, "http://prof.measure.example/m/web/", true);
	}

	public AuthInfo(String serial, AuthAccess access, String host) {
		this(serial, access, host, false);
	}

	private AuthInfo(String serial, AuthAccess access, String host, boolean isDefaultAuth) {
		this.serial = serial;
		this.access = access;
		this.host = host;
		isDefault = isDefaultAuth;
		mHasFirstHitBeenSent = false;
	}

	public boolean canSend() {
		return access.canSend(mHasFirstHitBeenSent);
	}

	public void firstHitHasBeenSent() {
		mHasFirstHitBeenSent = true;
	}

}
