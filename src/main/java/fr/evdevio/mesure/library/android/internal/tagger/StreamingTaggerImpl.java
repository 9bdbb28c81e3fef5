package fr.evdevio.mesure.library.android.internal.tagger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import fr.evdevio.mesure.library.android.EstatStreamingTagger;
import fr.evdevio.mesure.library.android.internal.EstatAgent;
import fr.evdevio.mesure.library.android.internal.auth.AuthInfo;
import fr.evdevio.mesure.library.android.internal.auth.AuthManager;
import fr.evdevio.mesure.library.android.a.b.HttpHelper;
import fr.evdevio.mesure.library.android.internal.request.StreamingRequest;
import fr.evdevio.mesure.library.android.internal.request.StreamingRequest.EventType;
import fr.evdevio.mesure.library.android.internal.util.DebugLog;

import java.util.Locale;

/**
 * L'implémentation du StreamingTaggeur. Implémente la partie streaming de tous
 * les Taggeurs.
 *
 */
public class StreamingTaggerImpl extends AbstractTagger implements EstatStreamingTagger {

	/**
	 * Handler message codes; each must stay distinct because stopPolling and resetThrottling
	 * remove messages by code.
	 */
	private static final int POLLING_UPDATE_POSITION_MSG = 0;
	private static final int POLLING_SEND_POLLING_MSG = 1;
	private static final int THROTTLING_MSG = 2;

	/**
	 * Milliseconds. After a throttled send, further throttled events in this window are held, and
	 * only the latest one is kept.
	 */
	private static final long THROTTLE_PERIOD = 1000;
	private static final long POLLING_UPDATE_POSITION_DELAY = 1000;
	/**
	 * Ranks restart at this value whenever an event renews the session.
	 */
	private static final int RANK_START_VALUE = 1;

	private String mMediaName;
	private int mMediaVolume;
	private String mMediaUrl;
	private int mMediaLength;
	private StreamingType mType;
	private PositionCallback mPositionCallback;
	private StreamingConfig mConfig;
	private int mRank = RANK_START_VALUE;
	private int mCurrentPosition = 0;
	private int mPreviousPosition = 0;
	private boolean mHasBeenPaused;
	/**
	 * Starts true, so the first connectivity broadcast does not count as a reconnection.
	 */
	private boolean isConnected = true;
	private boolean mIsPolling;
	private boolean mIsActivityPaused = false;
	private SendingMode mSendingMode = SendingMode.FULL;

	private StreamingEvent mLastStreamingEvent;
	private StreamingRequest mLastSentRequest;
	private StreamingRequest mLastThrottledRequest;

	private Handler mHandler; // Send polling update and polling send events
								// when streaming.

	private Handler.Callback mHandlerCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			// Every message handled here returns true; an unknown code returns false.
			switch (msg.what) {
			case POLLING_UPDATE_POSITION_MSG:
				// Re-posts itself each second for as long as polling runs; stopPolling breaks the
				// loop.
				sendPollingPositionUpdateMessage();
				return true;
			case POLLING_SEND_POLLING_MSG:

				// Polling goes on only while the last event is still valid for a polling hit; a
				// refused polling stops the loop.
				if (notifyEvent(mLastStreamingEvent, EventType.POLLING)) {

					// totalDelay is the polling time elapsed so far. Steps: 10 s while below 20 s,
					// 20 s up to 40 s, then 60 s. From the first call at 10 s: sends at 10, 20,
					// 40, 60, 120, 180 s and so on, with the total capped at 60 s.
					long totalDelay = (Long) msg.obj;
					long nextDelay;
					if (totalDelay < 20000) {
						nextDelay = 10000;
					} else if (totalDelay <= 40000) {
						nextDelay = 20000;
					} else {
						nextDelay = 60000;
					}
					totalDelay += nextDelay;
					// The cap keeps the total from growing once the 60-second step is reached.
					if (totalDelay > 60000) {
						totalDelay = 60000;
					}
					sendPollingSendEventMessage(totalDelay, nextDelay);
				} else {
					stopPolling();
				}
				return true;

			case THROTTLING_MSG:
				// mLastSentRequest is not null here, because the THROTTLING_MSG is posted only by
				// startThrottling and removed by resetThrottling. A held event is dropped when it
				// repeats the event already sent.
				if (mLastThrottledRequest != null
						&& mLastThrottledRequest.getStreamingEvent() != mLastSentRequest.getStreamingEvent()) {

					DebugLog.i(String.format(Locale.getDefault(),
							"StreamingTagger( %d ) processing throttled Event( %s )", //
							getId(), mLastThrottledRequest.getStreamingEvent().name()));
					addRequestToAgent(mLastThrottledRequest);
				}
				// Ends the window, so the next throttled event is sent at once.
				resetThrottling();
				return true;
			}
			return false;
		}
	};

	public StreamingTaggerImpl(String serial, String mediaName, int mediaVolume, String mediaUrl, int mediaLength,
			StreamingType type, PositionCallback positionCallback, StreamingConfig config) {

		super(serial);

	    // Registered before the checks, so it is registered even when the tagger is marked
	    // unusable.
	    Context context = EstatAgent.getContext();
	     if (context != null){
	    	 context.registerReceiver(mConnectivityBroadcastReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));

	     }
	     
		if(mediaName == null || mediaName.isEmpty()){
			String message="ERROR : mediaName cannot be null or empty in StreamingTagImpl constructor";
    		DebugLog.v(message);
    		DebugLog.e(message);
        	wellInitialised=false;
		}
		
		mMediaName = mediaName;

		mMediaVolume = mediaVolume;
		mMediaUrl = mediaUrl;
		mMediaLength = mediaLength;
		mType = type;
		// Goes through the setter so subclasses overriding it see the initial callback.
		setPositionCallback(positionCallback);
		// A null config is replaced by a default one so the mConfig getters below never meet null.
		if (config == null) {
			config = new StreamingConfig();
		}
		mConfig = config;
		// The Handler is bound to the looper of the thread building the tagger, and all timers
		// below run there.
		mHandler = new Handler(mHandlerCallback);

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fr.evdevio.mesure.library.android.EstatStreamingTagger#
	 * notifyEvent(fr.evdevio.mesure.library.android.EstatStreamingTagger.
	 * StreamingEvent)
	 */
	@Override
	public void notifyEvent(StreamingEvent event) {
		// Both overloads check wellInitialised.
		if(! wellInitialised){return;}
		if (notifyEvent(event, EventType.EVENT)) {
			handlePolling(mLastStreamingEvent);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fr.evdevio.mesure.library.android.EstatStreamingTagger#
	 * notifyEvent(fr.evdevio.mesure.library.android.EstatStreamingTagger.
	 * StreamingEvent, int)
	 */
	@Override
	public void notifyEvent(StreamingEvent event, int position) {
		if(! wellInitialised){return;}
		// The caller's position is used as given, without asking the position callback.
		if (notifyEvent(event, EventType.EVENT, position)) {
			handlePolling(mLastStreamingEvent);
		}

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * fr.evdevio.mesure.library.android.EstatStreamingTagger#getCustomData()
	 */
	@Override
	public String getCustomData() {
		return mConfig.getCustomData();
	}

	@Override
	public String getLevel1() {
		return mConfig.getLevel1();
	}

	@Override
	public String getLevel2() {
		return mConfig.getLevel2();
	}

	@Override
	public String getLevel3() {
		return mConfig.getLevel3();
	}

	@Override
	public String getLevel4() {
		return mConfig.getLevel4();
	}

	@Override
	public String getLevel5() {
		return mConfig.getLevel5();
	}

	@Override
	public StreamingType getStreamingType() {
		return mType;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * fr.evdevio.mesure.library.android.EstatStreamingTagger#getMediaGenre()
	 */
	@Override
	public String getMediaGenre() {
		return mConfig.getMediaGenre();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fr.evdevio.mesure.library.android.EstatStreamingTagger#
	 * setMediaGenre(java.lang.String)
	 */
	@Override
	public void setMediaGenre(String mediaGenre) {
		mConfig.setMediaGenre(mediaGenre);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * fr.evdevio.mesure.library.android.EstatStreamingTagger#getMediaProvider
	 * ()
	 */
	@Override
	public String getMediaProvider() {
		return mConfig.getMediaProvider();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fr.evdevio.mesure.library.android.EstatStreamingTagger#
	 * setMediaProvider(java.lang.String)
	 */
	@Override
	public void setMediaProvider(String mediaProvider) {
		mConfig.setMediaProvider(mediaProvider);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fr.evdevio.mesure.library.android.EstatStreamingTagger#
	 * setMediaVolume(int)
	 */
	@Override
	public void setMediaVolume(int volume) {
		mMediaVolume = volume;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * fr.evdevio.mesure.library.android.EstatStreamingTagger#getMediaVolume
	 * ()
	 */
	@Override
	public int getMediaVolume() {
		return mMediaVolume;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fr.evdevio.mesure.library.android.EstatStreamingTagger#
	 * setMediaLength(int)
	 */
	@Override
	public void setMediaLength(int lengthInSeconds) {
		mMediaLength = lengthInSeconds;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * fr.evdevio.mesure.library.android.EstatStreamingTagger#getMediaLength
	 * ()
	 */
	@Override
	public int getMediaLength() {
		return mMediaLength;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fr.evdevio.mesure.library.android.EstatStreamingTagger#
	 * setSendingMode
	 * (fr.evdevio.mesure.library.android.EstatStreamingTagger.SendingMode)
	 */
	@Override
	public void setSendingMode(SendingMode sendingMode) {
		mSendingMode = sendingMode;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fr.evdevio.mesure.library.android.EstatStreamingTagger#
	 * getSendingMode()
	 */
	@Override
	public SendingMode getSendingMode() {
		return mSendingMode;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * fr.evdevio.mesure.library.android.EstatStreamingTagger#getMediaUrl()
	 */
	@Override
	public String getMediaUrl() {
		return mMediaUrl;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * fr.evdevio.mesure.library.android.EstatStreamingTagger#getMediaName()
	 */
	@Override
	public String getMediaName() {
		return mMediaName;
	}

	/**
	 * Post-increment: returns the current rank, then advances it, so hits are numbered 1, 2, 3
	 * after each reset.
	 */
	public int getNextRank() {
		return mRank++;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fr.evdevio.mesure.library.android.EstatStreamingTagger#
	 * setPositionCallback
	 * (fr.evdevio.mesure.library.android.EstatStreamingTagger
	 * .PositionCallback)
	 */
	@Override
	public void setPositionCallback(PositionCallback callback) {
		mPositionCallback = callback;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * fr.evdevio.mesure.library.android.EstatStreamingTagger#getPositionCallback
	 * ()
	 */
	@Override
	public PositionCallback getPositionCallback() {
		return mPositionCallback;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fr.evdevio.mesure.library.android.EstatStreamingTagger#stop()
	 */
	@Override
	public void stop() {
		// The callback is cleared first, so the STOP hit reports position 0.
		setPositionCallback(null);
		notifyEvent(StreamingEvent.STOP);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fr.evdevio.mesure.library.android.EstatStreamingTagger#
	 * onActivityPause()
	 */
	@Override
	public void onActivityPause() {
		mIsActivityPaused = true;
		stopPolling();
		DebugLog.e("Unregister Receiver");
		// Must be paired with a prior registration, or Android throws IllegalArgumentException.
		EstatAgent.getContext().unregisterReceiver(mConnectivityBroadcastReceiver);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fr.evdevio.mesure.library.android.EstatStreamingTagger#
	 * onActivityResume()
	 */
	@Override
	public void onActivityResume() {
		mIsActivityPaused = false;
		DebugLog.e("Register Receiver");
		// Polling restarts only if the last event is neither null nor STOP.
		handlePolling(mLastStreamingEvent);
		EstatAgent.getContext().registerReceiver(mConnectivityBroadcastReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private void updatePositions(int pos) {

		mPreviousPosition = mCurrentPosition;
		mCurrentPosition = pos;

	}

	/**
	 *
	 * @return the current position
	 */
	public int getCurrentPosition() {
		// Types that do not report positions always give 0, whatever was recorded.
		return (mType.shouldReportPositions()) ? mCurrentPosition : 0;
	}
	/**
	 *
	 * @return the previous position
	 */
	public int getPreviousPosition() {
		return (mType.shouldReportPositions()) ? mPreviousPosition : 0;
	}

	private boolean shouldSend(StreamingEvent event, EventType type, SendingMode sendingMode) {

		// In COMPACT mode a PLAY is recorded as the last event but no hit is built, so later
		// events see PLAY as their predecessor.
		if (sendingMode == SendingMode.COMPACT && event == StreamingEvent.PLAY) {
			mLastStreamingEvent = event;
			DebugLog.i(String.format(Locale.getDefault(), "Cannot send Event( %s ) EventType( %s ) in SendingMode( %s )",
					event, type, sendingMode));
			return false;
		} else {
			return true;
		}

	}
	private boolean canSend(StreamingEvent event, EventType type, SendingMode sendingMode) {

		// Polling hits are never sent in COMPACT mode, including the COMPACT mode forced by lost
		// connectivity.
		if (type == EventType.POLLING && sendingMode == SendingMode.COMPACT) {
			DebugLog.i("Do not process POLLING requests in COMPACT mode");
			return false;
		}

		// A polling hit skips the order check. A first event must be PLAY. After that, the last
		// event decides which events may follow.
		boolean res = (type == EventType.POLLING)
				|| (mLastStreamingEvent == null && event == StreamingEvent.PLAY)
				|| (mLastStreamingEvent != null && mLastStreamingEvent.isNextEventValid(event));

		if (!res) {

			DebugLog.i(String.format(Locale.getDefault(), "Cannot send Event( %s ) after Event( %s )",
					event, mLastStreamingEvent));
		}

		return res;
	}

	/**
	 * Retourne l'événement à envoyer : une PAUSE devient un STOP pour le
	 * direct, et pour la première PAUSE en direct avec time shifting.
	 */
	private StreamingEvent eventToSend(StreamingEvent event, StreamingType streamingType) {

		if (streamingType == StreamingType.LIVE_TIME_SHIFTING
				&& event == StreamingEvent.PAUSE && !mHasBeenPaused) {
			// Set once per tagger and never cleared here, so only the first pause in time-shifted
			// live becomes STOP.
			mHasBeenPaused = true;
			return StreamingEvent.STOP;

		} else if (streamingType == StreamingType.LIVE && event == StreamingEvent.PAUSE) {
			return StreamingEvent.STOP;
		} else {
			return event;
		}

	}

	/**
	 * Notifies the tagger that a new event occurred. The tagger may send hits
	 * to estat.
	 *
	 * @param event
	 *            the streaming event that occurred
	 * @param type
	 *            the EventType
	 * @return <code>true</code> if the event has been validated,
	 *         <code>false</code> otherwise. If the event has been validated, a
	 *         next polling can be scheduled if necessary.
	 */
	private boolean notifyEvent(StreamingEvent event, EventType type) {
		// With no callback the position is 0.
		int pos = (mPositionCallback != null) ? mPositionCallback.getPosition() : 0;
		return notifyEvent(event, type, pos);
	}

	private boolean notifyEvent(StreamingEvent event, EventType type, int position) {

		DebugLog.i(String.format(Locale.getDefault(),
				"StreamingTagger( %d ) notify Event( %s ) EventType( %s ) SendingMode( %s )", //
				getId(), event.name(), type.name(), getSendingMode()));

		AuthInfo auth = AuthManager.getAuthFromCache(getId(), getSerial());
		if (auth != null && !auth.canSend()) {
			DebugLog.i("Cannot send request due to auth...");
			return false;
		}

		// Without connectivity the mode drops to COMPACT, so PLAY and polling hits are held back
		// and the request is flagged offline.
		boolean hasConnectivity = HttpHelper.isNetworkAvailable(EstatAgent.getContext());

		SendingMode sendingMode = (hasConnectivity) ? mSendingMode : SendingMode.COMPACT;

		// The order check runs on the mapped event, so a live PAUSE is checked as a STOP.
		StreamingEvent eventToSend = eventToSend(event, getStreamingType());
		if (canSend(eventToSend, type, sendingMode)) {

			// Positions move even when shouldSend holds the hit back.
			updatePositions(position);

			if (shouldSend(eventToSend, type, sendingMode)) {
				// Build a new request
				StreamingRequest request = new StreamingRequest(this, eventToSend, type, hasConnectivity, sendingMode);

				if(type == EventType.POLLING){

					// Polling hits skip throttling so they neither open nor reset the window.
					addRequestToAgent(request);

				} else if (eventToSend.shouldBypassThrottling()) {

					// Directly send the hit
					addRequestToAgent(request);
					// Events that bypass throttling also clear any held event and close the
					// window.
					resetThrottling();

				} else if (!isThrottling()) {

					// Send the hit and start the throttling period.
					addRequestToAgent(request);
					startThrottling(request);

				} else {

					DebugLog.i(String.format(Locale.getDefault(),
							"StreamingTagger( %d ) throttle Event( %s ) EventType( %s ) SendingMode( %s )", //
							getId(), event.name(), type.name(), getSendingMode()));
					// Replaces any earlier held request; only the latest survives the window.
					throttleRequest(request);
				}

			}

			// Update stream status (except for pollings)
			if (type != EventType.POLLING) {
				// Reset after the request is ranked, so the session-renewing hit keeps its old
				// rank and the next hit starts at 1.
				if (eventToSend.shouldRenewSession()) {
					// Reset ranks and positions
					reset();
				}

				// Last streaming event for next time
				mLastStreamingEvent = eventToSend;
			}

			return true;

		} else {
			return false;
		}

	}

	private void addRequestToAgent(StreamingRequest request) {
		// Add request to agent:
		// - assign request rank
		request.setRank(getNextRank());
		// The rank is taken when the request is queued, not when it is built, so held requests get
		// their rank at release.
		EstatAgent.addRequest(request);
	}

	private void handlePolling(StreamingEvent event) {
		if ((event == null) || (event == StreamingEvent.STOP)) {
			// If no event was sent or if last streaming even was STOP, polling
			// should be stopped.
			stopPolling();
		}
		if (event != null && event != StreamingEvent.STOP && !mIsActivityPaused) {
			// If event is PLAY, PAUSE, AD, etc. and the stream is not stopped
			// and activity is not paused, polling should be started.
			startPolling();
		}
	}

	private void startPolling() {

		// Guards against stacking duplicate timer loops.
		if (!mIsPolling) {
			mIsPolling = true;

			DebugLog.i("StartPolling");

			// Send first position update message.
			sendPollingPositionUpdateMessage();

			// In COMPACT mode only the position timer runs.
			if (getSendingMode() != SendingMode.COMPACT) {
				// Send first polling send event message. (~10 seconds after start)
				sendPollingSendEventMessage(10000, 10000);
			}

		}
	}

	private void stopPolling() {
		if (mIsPolling) {
			DebugLog.i("StopPolling");
			// Both polling timers are removed, but the throttling timer is kept.
			mHandler.removeMessages(POLLING_SEND_POLLING_MSG);
			mHandler.removeMessages(POLLING_UPDATE_POSITION_MSG);
			mIsPolling = false;
		}
	}

	private void sendPollingPositionUpdateMessage() {
		Message msg = Message.obtain(mHandler, POLLING_UPDATE_POSITION_MSG);
		mHandler.sendMessageDelayed(msg, POLLING_UPDATE_POSITION_DELAY);
	}

	private void sendPollingSendEventMessage(long totalDelay, long delay) {

		// Boxed because the handler reads msg.obj back as a Long.
		Long total = totalDelay;
		DebugLog.i(String.format(Locale.getDefault(), "SendPolling Total time %d in %d sec", //
				total / 1000, delay / 1000));

		Message msg = Message.obtain(mHandler, POLLING_SEND_POLLING_MSG, total);
		mHandler.sendMessageDelayed(msg, delay);
	}

	private boolean isThrottling() {
		return (mLastSentRequest != null);
	}

	private void resetThrottling() {
		// Forget previously sent request
		mLastThrottledRequest = null;
		mLastSentRequest = null;
		mHandler.removeMessages(THROTTLING_MSG);
	}

	private void startThrottling(StreamingRequest request) {

		// Remember the last sent request
		mLastSentRequest = request;
		mLastThrottledRequest = null;

		// Schedule throttling handling
		mHandler.removeMessages(THROTTLING_MSG);
		mHandler.sendEmptyMessageDelayed(THROTTLING_MSG, THROTTLE_PERIOD);

	}

	private void throttleRequest(StreamingRequest request) {
		// New throttled request: just remember it.
		mLastThrottledRequest = request;
	}

	/**
	 * Reinitialise les paramètres de la partie streaming du tagger au démarrage
	 * d'un nouveau stream.
	 */
	private void reset() {
		// The paused flag is not cleared here.
		mRank = RANK_START_VALUE;
		mCurrentPosition = 0;
		mPreviousPosition = 0;
	}
	
	public BroadcastReceiver mConnectivityBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// On reconnection while playing, notify PLAY again.
			if(HttpHelper.isNetworkAvailable(context) && !isConnected && mLastStreamingEvent==StreamingEvent.PLAY){
					DebugLog.e("connectivity : "+HttpHelper.isNetworkAvailable(context)+ " isConnected : "+isConnected + " mLastStreamingEvent : "+mLastStreamingEvent);
					// Cleared so that the new PLAY passes the rule that a first event must be
					// PLAY.
					mLastStreamingEvent = null;
					notifyEvent(StreamingEvent.PLAY);
					// A refused PLAY leaves the tagger playing, as polling still reads the event.
					if (mLastStreamingEvent == null) mLastStreamingEvent = StreamingEvent.PLAY;
			}
			// The state is updated on every broadcast, even when no PLAY was sent.
			isConnected = HttpHelper.isNetworkAvailable(context);

		}
	};
	
}
