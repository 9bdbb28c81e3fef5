/*
 * Builds an audience hit that adds up to four level values to the common parameters that Request
 * collects. It is always created as connected and never asks for the session to be renewed after
 * it. Because it reports that it needs no session, it can be sent without one.
 */
package fr.evdevio.mesure.library.android.internal.request;

import fr.evdevio.mesure.library.android.internal.tagger.AudienceTaggerImpl;

import java.util.HashMap;
import java.util.Locale;

public class AudienceRequest extends Request {

	private static final long serialVersionUID = 1L;

	private static final String PARAM_LEVEL1 = "c";
	private static final String PARAM_LEVEL2 = "p";
	private static final String PARAM_LEVEL3 = "l3";
	private static final String PARAM_LEVEL4 = "l4";

	public AudienceRequest(AudienceTaggerImpl tagger, String level1, String level2, String level3, String level4) {
		super(tagger, false, true);
		setLevels(level1, level2, level3, level4);
	}

	/**
	 * Null or empty levels are skipped by addParam, and no length cap is applied to these values.
	 */
	private void setLevels(String level1, String level2, String level3, String level4) {
		HashMap<String, String> params = getParameters();
		addParam(PARAM_LEVEL1, level1, params);
		addParam(PARAM_LEVEL2, level2, params);
		addParam(PARAM_LEVEL3, level3, params);
		addParam(PARAM_LEVEL4, level4, params);
	}

	@Override
	public boolean doesNeedSession() {
		return false;
	}

	@Override
	public String toString() {
		HashMap<String, String> params = getParameters();
		return String.format(Locale.getDefault(), "AudienceRequest Serial( %s ) Levels( %s / %s / %s / %s )", getSerial(), params.get(PARAM_LEVEL1),
				params.get(PARAM_LEVEL2), params.get(PARAM_LEVEL3), params.get(PARAM_LEVEL4));
	}

}
