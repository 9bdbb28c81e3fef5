package fr.evdevio.mesure.library.android;

/**
 * Interface de définition d'un Tag Streaming
 */
public interface EstatStreamingTagger extends Tagger {

    /**
     * Only REPLAY reports playback positions; both live types return false.
     */
    public enum StreamingType {
        REPLAY {
            @Override
            public boolean shouldReportPositions() {
                return true;
            }
        },
        LIVE_TIME_SHIFTING {
            @Override
            public boolean shouldReportPositions() {
                return false;
            }
        },
        LIVE {
            @Override
            public boolean shouldReportPositions() {
                return false;
            }
        };

        public abstract boolean shouldReportPositions();
    }

    /**
     * Each event carries a numeric code, and isNextEventValid defines the allowed transitions:
     * PLAY to PAUSE or STOP, PAUSE to PLAY or STOP, STOP only to PLAY.
     */
    enum StreamingEvent {
        PLAY(5) {
            @Override
            public boolean isNextEventValid(StreamingEvent nextStreamingEvent) {
                return nextStreamingEvent == PAUSE || nextStreamingEvent == STOP;
            }
        },
        PAUSE(7) {
            @Override
            public boolean isNextEventValid(StreamingEvent nextStreamingEvent) {
                return nextStreamingEvent == PLAY || nextStreamingEvent == STOP;
            }
        },
        /**
         * STOP is the only event that renews the session and the only one that bypasses
         * throttling.
         */
        STOP(12) {
            @Override
            public boolean shouldRenewSession() {
                return true;
            }

            @Override
            public boolean isNextEventValid(StreamingEvent nextStreamingEvent) {
                return nextStreamingEvent == PLAY;
            }

            @Override
            public boolean shouldBypassThrottling() {
                return true;
            }
        };

        private int code;

        StreamingEvent(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        public boolean shouldRenewSession() {
            return false;
        }

        public boolean shouldBypassThrottling() {
            return false;
        }

        /**
         * Linear scan over the three values; an unknown code returns null, so callers must handle
         * null.
         */
        public static StreamingEvent fromCode(int eventCode) {
            for (StreamingEvent streamingEvent : StreamingEvent.values()) {
                if (streamingEvent.getCode() == eventCode) {
                    return streamingEvent;
                }
            }

            return null;
        }

        public abstract boolean isNextEventValid(StreamingEvent newStreamingEvent);
    }

    /**
     * Sending mode choice between full and compact output.
     */
    public enum SendingMode {
        FULL, COMPACT
    }

    /**
     * Queried by the tagger to obtain the current playback position.
     */
    public interface PositionCallback {
        int getPosition();
    }

    public StreamingType getStreamingType();

    public String getLevel1();

    public String getLevel2();

    public String getLevel3();

    public String getLevel4();

    public String getLevel5();

    public String getMediaGenre();

    public void setMediaGenre(String mediaGenre);

    public String getMediaProvider();

    public void setMediaProvider(String mediaProvider);

    public void setMediaVolume(int mediaVolume);

    public int getMediaVolume();

    public void setMediaLength(int mediaLength);

    public int getMediaLength();

    public String getMediaUrl();

    public String getMediaName();

    public void setSendingMode(SendingMode sendingMode);

    public SendingMode getSendingMode();

    public void notifyEvent(StreamingEvent streamingEvent);

    public void notifyEvent(StreamingEvent streamingEvent, int position);

    public PositionCallback getPositionCallback();

    public void setPositionCallback(PositionCallback positionProvider);

    public void stop();

    public void onActivityResume();

    public void onActivityPause();

    /**
     * Fluent builder: every setter returns this, so calls can be chained, e.g. new
     * StreamingConfig().setLevel1(a).setMediaGenre(g).
     */
    class StreamingConfig {
        private String customData;

        private String level1;
        private String level2;
        private String level3;
        private String level4;
        private String level5;

        private String mediaGenre;
        private String mediaProvider;

        public String getCustomData() {
            return customData;
        }

        public StreamingConfig setCustomData(String customData) {
            this.customData = customData;

            return this;
        }

        public String getLevel1() {
            return level1;
        }

        public StreamingConfig setLevel1(String level1) {
            this.level1 = level1;

            return this;
        }

        public String getLevel2() {
            return level2;
        }

        public StreamingConfig setLevel2(String level2) {
            this.level2 = level2;

            return this;
        }

        public String getLevel3() {
            return level3;
        }

        public StreamingConfig setLevel3(String level3) {
            this.level3 = level3;

            return this;
        }

        public String getLevel4() {
            return level4;
        }

        public StreamingConfig setLevel4(String level4) {
            this.level4 = level4;

            return this;
        }

        public String getLevel5() {
            return level5;
        }

        public StreamingConfig setLevel5(String level5) {
            this.level5 = level5;

            return this;
        }

        public String getMediaGenre() {
            return mediaGenre;
        }

        public StreamingConfig setMediaGenre(String mediaGenre) {
            this.mediaGenre = mediaGenre;

            return this;
        }

        public String getMediaProvider() {
            return mediaProvider;
        }

        public StreamingConfig setMediaProvider(String mediaProvider) {
            this.mediaProvider = mediaProvider;

            return this;
        }
    }
}
