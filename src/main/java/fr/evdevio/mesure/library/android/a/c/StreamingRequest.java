/*
 * A streaming hit: it adds player state to the base parameters (positions, event code, media data
 * and levels) and is always renewable. In compact sending mode the event code sent is always
 * PLAY's, and a tt flag marks whether the request is a stream. buildUrl may rewrite the endpoint's
 * baseUrl and adds the session as cmsVI before delegating. reset prepares the request for another
 * send: it restamps the start, switches the event to STOP and bumps a retry count if one is
 * present.
 */
package fr.evdevio.mesure.library.android.a.c;

import fr.evdevio.mesure.library.android.EstatStreamingTagger.SendingMode;
import fr.evdevio.mesure.library.android.EstatStreamingTagger.StreamingEvent;
import fr.evdevio.mesure.library.android.a.RequestQueue;
import fr.evdevio.mesure.library.android.a.a.ServiceEndpoint;
import fr.evdevio.mesure.library.android.internal.EstatAgent;
import fr.evdevio.mesure.library.android.internal.tagger.StreamingTaggerImpl;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

public class StreamingRequest extends BaseRequest {
	
	private SendingMode sendingMode;

	public StreamingRequest() {
	}

	public StreamingRequest(StreamingTaggerImpl tagger, StreamingEvent event, RequestType type, boolean stream, SendingMode sendingMode) {
		// The event decides whether the session is renewed; stream decides the timestamp and host
		// in BaseRequest.
		super(tagger, event.shouldRenewSession(), stream);
		this.sendingMode = sendingMode;
		HashMap<String, String> params = getParams();
		putParam("dom", tagger.getMediaProvider(), params);
		putParam("cmsPO", String.valueOf(tagger.getCurrentPosition()), params);
		putParam("cmsOP", String.valueOf(tagger.getPreviousPosition()), params);
		// Compact mode reports PLAY whatever the event was, so getEventType and toString also read
		// PLAY back.
		int code = sendingMode == SendingMode.COMPACT ? StreamingEvent.PLAY.getCode() : event.getCode(); 
		putParam("cmsPS", String.valueOf(code), params);
		putParam("cmsMV", EstatAgent.HIT_VERSION, params);
		putParam("cmsME", tagger.getMediaUrl(), params);
		putParam("cmsDU", String.valueOf(tagger.getMediaLength()), params);
		putParam("cmsPL", RequestQueue.tracker.getKind(), params);
		putParam("cmsEV", type.getCode(), params);
		putParam("cmsSN", tagger.getMediaName(), params);
		// cmsS1 to cmsS3 take levels 3, 2 and 1, in that reversed order.
		putParam("cmsS1", tagger.getLevel3(), params);
		putParam("cmsS2", tagger.getLevel2(), params);
		putParam("cmsS3", tagger.getLevel1(), params);
		putParam("cmsS4", tagger.getLevel4(), params);
		putParam("cmsS5", tagger.getLevel5(), params);
		putParam("cmsGR", tagger.getMediaGenre(), params);
		putParam("cmsSD", String.valueOf(tagger.getMediaVolume()), params);
		if (sendingMode == SendingMode.COMPACT)
			putParam("tt", stream ? "c" : "d", params);
	}
	
	public void setRetryCount(int count) {
		putParam("cmsRK", String.valueOf(count), getParams());
	}
	
	@Override
	public String buildUrl(ServiceEndpoint endpoint, String session, long serverTimeOffset) {
		// This writes to the endpoint object that was passed in, so anything holding that object
		// sees the new baseUrl afterwards.
		if (endpoint.streaming)
			endpoint.baseUrl = "https://mesure.streaming.estat.com/m/web/"; 
		// A compact-mode streaming request gets the compact host, and the base class uses it
		// because hasTimestamp is false.
		if (sendingMode == SendingMode.COMPACT && !hasTimestamp()) {
			endpoint.baseUrl = "https://c.estat.com/m/web/";
		}
		// cmsVI is set on every build, so it follows the session passed in at that time.
		putParam("cmsVI", URLEncoder.encode(session), getParams());
		return super.buildUrl(endpoint, URLEncoder.encode(session), serverTimeOffset);
	}

	@Override
	public boolean isRenewable() {
		return true;
	}

	public enum RequestType {
		EVENT("state"), 
		POLLING("polling");
		
		private String code;
		RequestType(String code) {
			this.code = code;
		}
		public String getCode() {
			return code;
		}
		/**
		 * Returns null when the code matches no constant.
		 */
		public static RequestType fromCode(String code) {
			for (RequestType type : values()) {
				if (type.getCode().equals(code))
					return type;
			}
			return null;
		}
	}

	@Override
	public String toString() {
		HashMap<String, String> params = getParams();
		return String.format(Locale.getDefault(), "StreamingRequest Event( %s ) Type( %s ) Serial( %s ) Levels( %s / %s / %s / %s / %s ) Positions ( %s -> %s )", 
				StreamingEvent.fromCode( Integer.valueOf( String.valueOf( params.get("cmsPS") ) ) ).name(),
				RequestType.fromCode( String.valueOf( params.get("cmsEV") ) ).name(),
				getSerial(), 
				params.get("cmsS1"), 
				params.get("cmsS2"), 
				params.get("cmsS3"), 
				params.get("cmsS4"), 
				params.get("cmsS5"), 
				params.get("cmsOP"), 
				params.get("cmsPO"));
	}
	
	public StreamingEvent getEventType() {
		return StreamingEvent.fromCode( Integer.valueOf( String.valueOf( getParams().get("cmsPS") ) ) );
	}
	
	@Override
	public void reset() {
		super.reset();
		HashMap<String, String> params = getParams();
		// Restamping the start means a non-streaming resend gets a fresh ts.
		setSessionStart(System.currentTimeMillis());
		putParam("cmsPS", String.valueOf( StreamingEvent.STOP.getCode() ), params);
		// Only an existing cmsRK is incremented, e.g. 2 becomes 3; a request never given
		// setRetryCount stays without one.
		String retryCount = getParams().get("cmsRK");
		if (retryCount != null) {
			Integer count = Integer.valueOf(retryCount);
			if (count != null)
				putParam("cmsRK", String.valueOf(count + 1), params);
		}
	}

}
