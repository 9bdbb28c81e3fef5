/*
 * Sends audience hits for a serial. The shorter sendHit overloads fill the missing levels with
 * null and pass everything to the four-level version. That version stops if construction failed or
 * if the cached auth for this tagger's id and serial forbids sending. Otherwise it builds an
 * AudienceRequest and hands it to EstatAgent.
 */
package fr.evdevio.mesure.library.android.internal.tagger;

import fr.evdevio.mesure.library.android.EstatAudienceTagger;
import fr.evdevio.mesure.library.android.internal.EstatAgent;
import fr.evdevio.mesure.library.android.internal.auth.AuthInfo;
import fr.evdevio.mesure.library.android.internal.auth.AuthManager;
import fr.evdevio.mesure.library.android.internal.request.AudienceRequest;
import fr.evdevio.mesure.library.android.internal.request.Request;
import fr.evdevio.mesure.library.android.internal.util.DebugLog;

import java.util.Locale;

/**
 * L'implémentation de l'AudienceTaggeur.
 * 
 */
public class AudienceTaggerImpl extends AbstractTagger implements EstatAudienceTagger {

	/**
	 * Set once by the constructor and never validated, so it may be null.
	 */
	private String mCustomData;

	public AudienceTaggerImpl(String serial, String customData) {
		super(serial);
		mCustomData = customData;
	}

	@Override
	public String getCustomData() {
		return mCustomData;
	}

	@Override
	public void sendHit(String level1) {
		// For example, sendHit("home") becomes sendHit("home", null, null, null).
		sendHit(level1, null, null, null);
	}

	@Override
	public void sendHit(String level1, String level2) {
		sendHit(level1, level2, null, null);
	}

	@Override
	public void sendHit(String level1, String level2, String level3) {
		sendHit(level1, level2, level3, null);
	}

	@Override
	public void sendHit(String level1, String level2, String level3, String level4) {
		if(! wellInitialised){return;}

		DebugLog.i(String.format(Locale.getDefault(), "AudienceTagger id( %d ) sendHit( %s, %s, %s, %s)",
				getId(), level1, level2, level3, level4));

		// A null result means no cached auth. The hit still goes out in that case, and only a
		// cached auth whose canSend is false blocks it.
		AuthInfo auth = AuthManager.getAuthFromCache(getId(), getSerial());
		if (auth != null && !auth.canSend()) {
			DebugLog.i("Cannot send request due to auth...");
			return;
		}

		Request request = new AudienceRequest(this, level1, level2, level3, level4);
		// The request is only handed over here, and sendHit returns without waiting for any send
		// result.
		EstatAgent.addRequest(request);
	}

}
