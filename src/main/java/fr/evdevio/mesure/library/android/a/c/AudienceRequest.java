package fr.evdevio.mesure.library.android.a.c;

import fr.evdevio.mesure.library.android.internal.tagger.AudienceTaggerImpl;

import java.util.HashMap;
import java.util.Locale;

/**
 * Audience request, always built as connected, so URLs use the endpoint host with no "ts"
 * parameter, and it is never renewed.
 */
public class AudienceRequest extends BaseRequest {

	public AudienceRequest(AudienceTaggerImpl tagger, String c, String p, String l3, String l4) {
		super(tagger, false, true);
		addLevels(c, p, l3, l4);
	}

	private void addLevels(String c, String p, String l3, String l4) {
		HashMap<String, String> params = getParams();
		putParam("c", c, params);
		putParam("p", p, params);
		putParam("l3", l3, params);
		putParam("l4", l4, params);
	}

	@Override
	public boolean isRenewable() {
		return false;
	}

	@Override
	public String toString() {
		HashMap<String, String> params = getParams();
		return String.format(Locale.getDefault(), "AudienceRequest Serial( %s ) Levels( %s / %s / %s / %s )", 
				getSerial(), 
				params.get("c"), 
				params.get("p"), 
				params.get("l3"), 
				params.get("l4"));
	}
	
}
