/*
 * Builds a streaming playback hit. Media details, positions, the event code, the event type and
 * five levels are added to the common parameters, and the session is added as cmsVI when the URL
 * is made. COMPACT sending mode changes three things: the event code is always PLAY's, a tt flag
 * marks the hit as connected or disconnected, and connected hits go to the disconnected host. A
 * hit stored while offline can be revived before it is replayed, which restamps it as a STOP
 * carrying the next rank.
 */
package fr.evdevio.mesure.library.android.internal.request;

import fr.evdevio.mesure.library.android.EstatStreamingTagger;
import fr.evdevio.mesure.library.android.internal.EstatAgent;
import fr.evdevio.mesure.library.android.internal.auth.AuthInfo;
import fr.evdevio.mesure.library.android.internal.tagger.StreamingTaggerImpl;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

public class StreamingRequest extends Request {

	private static final String PARAM_LEVEL1 = "cmsS1";
	private static final String PARAM_LEVEL2 = "cmsS2";
	private static final String PARAM_LEVEL3 = "cmsS3";
	private static final String PARAM_LEVEL4 = "cmsS4";
	private static final String PARAM_LEVEL5 = "cmsS5";
	private static final String PARAM_EVENT = "cmsPS";
	private static final String PARAM_EVENT_TYPE = "cmsEV";
	private static final String PARAM_RANK = "cmsRK";

	private static final String PARAM_PREVIOUS_POSITION = "cmsOP";
	private static final String PARAM_CURRENT_POSITION = "cmsPO";

	private EstatStreamingTagger.SendingMode sendingMode;

	public static enum EventType {

		EVENT("state"),
		POLLING("polling");

		private String mParamName;

		private EventType(String paramName) {
			mParamName = paramName;
		}

		public String getParamName() {
			return mParamName;
		}

		/**
		 * Searches the constants in order by parameter text and returns null for an unknown or
		 * null name.
		 */
		public static EventType fromParamName(String paramName) {
			for (EventType eventType : EventType.values()) {
				if (eventType.getParamName().equals(paramName)) {
					return eventType;
				}
			}
			return null;
		}

	}

	public StreamingRequest() {

	}

	public StreamingRequest(StreamingTaggerImpl tagger, EstatStreamingTagger.StreamingEvent playStatus, EventType eventType, boolean hasConnectivity,
			EstatStreamingTagger.SendingMode sendingMode) {
		// The play event decides whether the session is renewed after this hit is sent.
		super(tagger, playStatus.shouldRenewSession(), hasConnectivity);
		this.sendingMode = sendingMode;
		HashMap<String, String> params = getParameters();
		addParam("dom", tagger.getMediaProvider(), params);
		addParam(PARAM_CURRENT_POSITION, String.valueOf(tagger.getCurrentPosition()), params);
		addParam(PARAM_PREVIOUS_POSITION, String.valueOf(tagger.getPreviousPosition()), params);
		// In COMPACT mode every event sends PLAY's code. In any other mode, including a null mode,
		// the event's own code is sent.
		addParam(PARAM_EVENT, String.valueOf(sendingMode != EstatStreamingTagger.SendingMode.COMPACT ? playStatus.getCode() : EstatStreamingTagger.StreamingEvent.PLAY.getCode()), params);
		addParam("cmsMV", EstatAgent.HIT_VERSION, params);
		addParam("cmsME", tagger.getMediaUrl(), params);
		addParam("cmsDU", String.valueOf(tagger.getMediaLength()), params);
		addParam("cmsPL", EstatAgent.deviceUtils.getSupportName(), params);
		addParam(PARAM_EVENT_TYPE, eventType.getParamName(), params);
		addParam("cmsSN", tagger.getMediaName(), params);
		// The cmsS1 slot takes the tagger's level 3 and the cmsS3 slot takes level 1. Levels 2, 4
		// and 5 map to their own slots.
		addParam(PARAM_LEVEL1, tagger.getLevel3(), params);
		addParam(PARAM_LEVEL2, tagger.getLevel2(), params);
		addParam(PARAM_LEVEL3, tagger.getLevel1(), params);
		addParam(PARAM_LEVEL4, tagger.getLevel4(), params);
		addParam(PARAM_LEVEL5, tagger.getLevel5(), params);
		addParam("cmsGR", tagger.getMediaGenre(), params);
		addParam("cmsSD", String.valueOf(tagger.getMediaVolume()), params);
		if(sendingMode == EstatStreamingTagger.SendingMode.COMPACT) {
			addParam("tt", hasConnectivity ? "c" : "d", params);
		} 
	}

	/**
	 * Stored as decimal text under cmsRK. reviveDisconnectedRequest reads it back and adds one.
	 */
	public void setRank(int rank) {
		HashMap<String, String> params = getParameters();
		addParam(PARAM_RANK, String.valueOf(rank), params);
	}

	@Override
	public String makeUri(AuthInfo auth, String session, long timestampDelta) {
		// Assigns into the AuthInfo that is passed in, so that object keeps the disconnected host
		// after this call returns.
		if (sendingMode == EstatStreamingTagger.SendingMode.COMPACT && !isDisconnected()) auth.host = auth.disconnectedHost;
		
		HashMap<String, String> params = getParameters();
		// cmsVI is written on every call, replacing any value left by an earlier makeUri on the
		// same request.
		addParam("cmsVI", URLEncoder.encode(session), params);
		return super.makeUri(auth, URLEncoder.encode(session), timestampDelta);
	}

	@Override
	public boolean doesNeedSession() {
		return true;
	}

	@Override
	public String toString() {
		HashMap<String, String> params = getParameters();
		return String
				.format(Locale.getDefault(),
						"StreamingRequest Event( %s ) Type( %s ) Serial( %s ) Levels( %s / %s / %s / %s / %s ) Positions ( %s -> %s )", EstatStreamingTagger.StreamingEvent.fromCode(Integer.valueOf(params.get(PARAM_EVENT))).name(), EventType.fromParamName(params.get(PARAM_EVENT_TYPE)).name(), getSerial(), params.get(PARAM_LEVEL1), params.get(PARAM_LEVEL2),
						params.get(PARAM_LEVEL3), params.get(PARAM_LEVEL4), params.get(PARAM_LEVEL5), params.get(PARAM_PREVIOUS_POSITION),
						params.get(PARAM_CURRENT_POSITION));
	}

	public EstatStreamingTagger.StreamingEvent getStreamingEvent() {
		// Reads the event code back from the parameter map, so after reviveDisconnectedRequest
		// this reports STOP.
		return EstatStreamingTagger.StreamingEvent.fromCode(Integer.valueOf(getParameters().get(PARAM_EVENT)));
	}
	
	@Override
	public void reviveDisconnectedRequest() {
		super.reviveDisconnectedRequest();
		final HashMap<String, String> params = getParameters();
		// The creation date is reset to now, so the ts sent with the replayed hit reflects replay
		// time rather than capture time.
		setCreationDate(System.currentTimeMillis());
		addParam(PARAM_EVENT, String.valueOf(EstatStreamingTagger.StreamingEvent.STOP.getCode()), params);
		String rankString = getParameters().get(PARAM_RANK);
		if(rankString != null) {
			// Example: a stored rank of "3" becomes "4". A non-numeric value makes Integer.valueOf
			// throw NumberFormatException.
			Integer rank = Integer.valueOf(rankString);
			if(rank != null) {
				addParam(PARAM_RANK, String.valueOf(rank.intValue() + 1), params);
			}
		}
	}


}
