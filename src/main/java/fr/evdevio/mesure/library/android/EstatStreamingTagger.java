package fr.evdevio.mesure.library.android;

/**
 * Use this Tagger for streaming measure.
 */
public interface EstatStreamingTagger extends Tagger {

    /**
     * Each event carries a numeric code and its own rules for the next allowed event, session
     * renewal and throttling.
     */
    enum StreamingEvent {

        // Send event on media/stream played
        PLAY(5) {
            @Override
            public boolean isNextEventValid(StreamingEvent nextEvent) {
                // PLAY followed by PLAY counts as invalid, so repeated play notifications are not
                // treated as a valid transition.
                return nextEvent == PAUSE || nextEvent == STOP;
            }
        },

        /**
         * Send event on media/stream paused
         */
        PAUSE(7) {
            @Override
            public boolean isNextEventValid(StreamingEvent nextEvent) {
                // PAUSE may be followed by PLAY to resume, or by STOP to end playback.
                return nextEvent == PLAY || nextEvent == STOP;
            }
        },

        /**
         * Send event on media/stream stoped/finished
         * You also need to call stop on the tagger.
         */
        STOP(12) {
            @Override
            public boolean shouldRenewSession() {
                // STOP is the only event that ends the session, so the next PLAY starts a new one.
                return true;
            }

            @Override
            public boolean isNextEventValid(StreamingEvent nextEvent) {
                // After STOP, only PLAY is valid, and it opens a new session.
                return nextEvent == PLAY;
            }

            @Override
            public boolean shouldBypassThrottling() {
                // STOP is never throttled, so the end of a session is always reported, even in
                // COMPACT mode.
                return true;
            }
        };

        /**
         * The codes 5, 7 and 12 are not contiguous, so they are matched through fromCode and not
         * through ordinal.
         */
        private int mCode;

        StreamingEvent(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }

        /**
         * By default an event keeps the current session; only STOP overrides this.
         */
        public boolean shouldRenewSession() {
            return false;
        }

        /**
         * Each constant must define its own allowed transitions, since there is no shared default.
         */
        public abstract boolean isNextEventValid(StreamingEvent nextEvent);

        /**
         * By default an event can be throttled; only STOP overrides this.
         */
        public boolean shouldBypassThrottling() {
            return false;
        }

        /**
         * This is a linear search over the three constants.
         */
        public static StreamingEvent fromCode(int code) {
            for (StreamingEvent event : StreamingEvent.values()) {
                if (event.getCode() == code) {
                    return event;
                }
            }
            // An unknown code gives null rather than an exception, so callers must check the
            // result.
            return null;
        }
    }

    /**
     * The type decides whether position callback values are collected and sent.
     */
    enum StreamingType {

        /**
         * Replay media measure with custom position callback
         */
        REPLAY {
            @Override
            public boolean shouldReportPositions() {
                // Only REPLAY reports positions, which matches setPositionCallback being allowed
                // only for REPLAY.
                return true;
            }
        },

        /**
         * Live/DVR streaming with local time shift ( the "position callback" value is not collected and sent )
         */
        LIVE_TIME_SHIFTING {
            @Override
            public boolean shouldReportPositions() {
                // Live types never report positions, so a callback set on them would have no
                // effect on hits.
                return false;
            }
        },

        /**
         * Live streaming with non-local time shift ( the "position callback" value is not collected and sent )
         */
        LIVE {
            @Override
            public boolean shouldReportPositions() {
                return false;
            }
        };

        /**
         * @return true if it should send position
         */
        public abstract boolean shouldReportPositions();
    }

    /**
     * Indicate if we can throttle some requests, so that we send less requests but take less battery.
     * This should not change the way we tag a streaming, but some special case may exist.
     */
    enum SendingMode {
        /**
         * FULL sends every request.
         */
        FULL,
        /**
         * COMPACT allows some requests to be throttled, apart from events that bypass throttling
         * such as STOP.
         */
        COMPACT
    }

    /**
     * Class used in StreamingTagger to set custom audience data at streaming level, for use case where no audience info a known.
     */
    class StreamingConfig {
        /**
         * Every field starts out null, and any field left null means that value is not overridden
         * from the audience info.
         */
        private String mCustomData;
        private String mLevel1;
        private String mLevel2;
        private String mLevel3;
        private String mLevel4;
        private String mLevel5;
        private String mMediaGenre;
        private String mMediaProvider;

        public String getCustomData() {
            return mCustomData;
        }

        /**
         * Each setter returns this, so calls can be chained when building a config.
         */
        public StreamingConfig setCustomData(String customData) {
            mCustomData = customData;
            return this;
        }

        public String getLevel1() {
            return mLevel1;
        }

        public StreamingConfig setLevel1(String level1) {
            mLevel1 = level1;
            return this;
        }

        public String getLevel2() {
            return mLevel2;
        }

        public StreamingConfig setLevel2(String level2) {
            mLevel2 = level2;
            return this;
        }

        public String getLevel3() {
            return mLevel3;
        }

        public StreamingConfig setLevel3(String level3) {
            mLevel3 = level3;
            return this;
        }

        public String getLevel4() {
            return mLevel4;
        }

        public StreamingConfig setLevel4(String level4) {
            mLevel4 = level4;
            return this;
        }

        public String getLevel5() {
            return mLevel5;
        }

        public StreamingConfig setLevel5(String level5) {
            mLevel5 = level5;
            return this;
        }

        public String getMediaGenre() {
            return mMediaGenre;
        }

        public StreamingConfig setMediaGenre(String mediaGenre) {
            mMediaGenre = mediaGenre;
            return this;
        }

        public String getMediaProvider() {
            return mMediaProvider;
        }

        public StreamingConfig setMediaProvider(String mediaProvider) {
            mMediaProvider = mediaProvider;
            return this;
        }
    }

    /**
     * Custom callback to know the current position in ms
     */
    interface PositionCallback {
        /**
         * The returned value is a position in milliseconds, held in an int.
         */
        int getPosition();
    }

    /**
     * Get medialevel 1 ( set in audience ).
     *
     * @return medialevel 1
     */
    String getLevel1();

    /**
     * Get medialevel 2 ( set in audience ).
     *
     * @return medialevel 2
     */
    String getLevel2();

    /**
     * Get medialevel 3 ( set in audience ).
     *
     * @return medialevel 3
     */
    String getLevel3();

    /**
     * Get medialevel 4 ( set in audience ).
     *
     * @return medialevel 4
     */
    String getLevel4();

    /**
     * Get medialevel 5 ( set in audience ).
     *
     * @return medialevel 5
     */
    String getLevel5();

    /**
     * Get streaming type.
     *
     * @return streaming type
     */
    StreamingType getStreamingType();

    /**
     * Return the media genre ( set in audience ).
     *
     * @return medialevel 6
     */
    String getMediaGenre();

    /**
     * Set the media genre. The new value will be used in the next send
     *
     * @param mediaGenre String
     */
    void setMediaGenre(String mediaGenre);

    /**
     * Get media provider name.
     *
     * @return medialevel 7
     */
    String getMediaProvider();

    /**
     * Set the media provider. The new value will be used in the next send
     *
     * @param mediaProvider String
     */
    void setMediaProvider(String mediaProvider);

    /**
     * Set the media size in seconds
     *
     * @param volume int
     */
    void setMediaVolume(int volume);

    /**
     * Get media volume.
     *
     * @return int
     */
    int getMediaVolume();

    /**
     * Set the media length in seconds
     *
     * @param length int
     */
    void setMediaLength(int length);

    /**
     * Get media length.
     *
     * @return int
     */
    int getMediaLength();

    /**
     * Get media URL.
     *
     * @return media URL.
     */
    String getMediaUrl();

    /**
     * Get media name.
     *
     * @return media name.
     */
    String getMediaName();

    /**
     * Set if we should throttle some requests.
     *
     * @param mode Full or Compact
     * @see SendingMode
     */
    void setSendingMode(SendingMode mode);

    /**
     * Returns the sending mode.
     */
    SendingMode getSendingMode();

    /**
     * Notify to the SDK that an event occurred on the video player to send a Streaming event hit
     *
     * @param event StreamingEvent the event received
     */
    void notifyEvent(StreamingEvent event);

    /**
     * Same as notifyEvent but also sets the position in the stream at the time the event occured.
     * This position must be in ms
     *
     * @param event    StreamingEvent the event received
     * @param position The position in ms at the time the event occured.
     */
    void notifyEvent(StreamingEvent event, int position);

    /**
     * Gets the current Position Callback.
     *
     * @return the current Position Callback
     */
    PositionCallback getPositionCallback();

    /**
     * Sets the Position Callback implementation that allows the SDK to receive
     * playback position updates for triggering of heartbeats.<br>
     * <p/>
     * <strong>Allowed only if StreamingType is set to REPLAY</strong>
     *
     * @param callback The new PositionCallback.
     * @throws IllegalStateException if StreamingType is not set to REPLAY
     */
    void setPositionCallback(PositionCallback callback);

    /**
     * You should call this before deleting the instance of the tagger.
     */
    void stop();

    /**
     * Should be called onActivityResume to handle current video position
     */
    void onActivityResume();

    /**
     * Should be called onActivityPause to handle current video position
     */
    void onActivityPause();
}
