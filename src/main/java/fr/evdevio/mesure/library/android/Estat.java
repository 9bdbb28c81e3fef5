package fr.evdevio.mesure.library.android;

import android.content.Context;
import android.text.TextUtils;

import fr.evdevio.mesure.library.android.internal.EstatAgent;
import fr.evdevio.mesure.library.android.internal.tagger.AudienceTaggerImpl;
import fr.evdevio.mesure.library.android.internal.tagger.StreamingTaggerImpl;
import fr.evdevio.mesure.library.android.internal.util.DebugLog;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The Media-Métrie Android SDK. Use it to do Audience and Streaming measure.
 */
public class Estat {
    // Memory cache for Tagger
    private static volatile ConcurrentHashMap<String, ConcurrentHashMap<String, EstatAudienceTagger>> sAudienceMap = new ConcurrentHashMap<>();

    /**
     * To initialize the SDK. Using the current context for getting useful information like Connectivity.
     * MUST be called in onCreate of Activity with application context (context.getApplicationContext()).
     *
     * @param context Android context
     */
    public static void init(Context context) {
        EstatAgent.init(context);
    }

    /**
     * Use this function to create or retrieve an audience Tagger with product serial and customData.
     * The Tagger is cached. Duplicate audiences can be use in the same time if you provide a different customData.
     *
     * @param serial Product serial (There are many kinds of product serial : Android, Apple, Windows, ...). You can also ask to media metrie to make a custom product serial.
     * @return Audience Tagger
     */
    public static EstatAudienceTagger getAudience(String serial) {
        return getAudience(serial, null);
    }

    /**
     * Use this function to create or retrieve an audience Tagger with product serial and customData.
     * The Tagger is cached. Duplicate audiences can be use in the same time if you provide a different customData.
     *
     * @param serial     Product serial (There are many kinds of product serial : Android, Apple, Windows, ...). You can also ask to media metrie to make a custom product serial.
     * @param customData Optional custom data. Allow to manage multiple same audience. Can be null.
     * @return Audience Tagger
     */
    public static EstatAudienceTagger getAudience(String serial, String customData) {
        // Null and empty customData are folded into the same key "", so both calls return the same
        // cached tagger and the tagger is always built with a non-null customData.
        customData = TextUtils.isEmpty(customData) ? "" : customData;
        // Taggers are cached in two levels, first by serial and then by customData, so one serial
        // can hold several independent audiences.
        ConcurrentHashMap<String, EstatAudienceTagger> secondMap = sAudienceMap.get(serial);
        if (secondMap == null) {
            secondMap = new ConcurrentHashMap<>();
            /**
             *  putIfAbsent SHOULD be executed BEFORE we find if audience already exist to take care of thread concurrency.
             * 	That's the reason of the second map get just below
             */
            sAudienceMap.putIfAbsent(serial, secondMap);
            // Another thread may have stored its own map between the get and the putIfAbsent, so
            // the map is read back and every caller ends up sharing the one that won.
            secondMap = sAudienceMap.get(serial);
        }

        // A serial-level map is never removed here, so once one exists it is reused for every
        // customData under that serial.
        EstatAudienceTagger at = secondMap.get(customData);
        if (at == null) {
            /**
             *  putIfAbsent SHOULD be executed BEFORE we know if audience already exist to take care of thread concurrency.
             * 	That's the reason of the map get just below
             */
            at = new AudienceTaggerImpl(serial, customData);
            // Two threads can both build a tagger here, but only the first one stored is kept; the
            // extra instance is dropped and never returned.
            secondMap.putIfAbsent(customData, at);
            // Reading back after putIfAbsent makes concurrent callers with the same serial and
            // customData get the same instance.
            at = secondMap.get(customData);
        }

        return at;
    }

    /**
     * Use this function to create a streaming Tagger with product serial, media name, media url and volume ( media size in seconds ). Streaming Tagger can't be cached.
     * You should init an audience tagger before calling this function if you want to use the audience information for streaming tagger.
     *
     * @param serial      Product serial (There are many kinds of product serial : Android, Apple, Windows, ...). You can also ask to media metrie to make a custom product serial.
     * @param mediaName   Media name. Must be unique for each type of media (av release) that occurred continuously on the service.
     * @param mediaVol    Media size in seconds, used for streaming measurement.
     * @param mediaUrl    Optional URL for reference hit. Can be null.
     * @param mediaLength Media length in seconds, used for streaming measurement ( for live : container sequence length ).
     * @param type        Streaming type ( replay, live, live with time shifting ).
     *                    Wrong type can cause hit collection malfunction
     * @param callback    Object that will be call for getting current position in ms.
     *                    Not needed for live or live time shifting. Wrong position usage can cause hit collection malfunction
     * @param config      Optional streaming config with infos to override the audience info. Null can be given if you don't need to override the config.
     * @return Streaming Tagger
     */
    public static EstatStreamingTagger getStreaming(String serial, String mediaName, int mediaVol, String mediaUrl, int mediaLength,
                                                    EstatStreamingTagger.StreamingType type, EstatStreamingTagger.PositionCallback callback, EstatStreamingTagger.StreamingConfig config) {
        // Streaming taggers are never cached, so each call builds a new, independent tagger.
        return new StreamingTaggerImpl(serial, mediaName, mediaVol, mediaUrl, mediaLength, type, callback, config);
    }

    /**
     * This method allow you to see debug logs
     *
     * @param isLog boolean
     */
    public static void setLog(boolean isLog) {
        DebugLog.setLog(isLog);
    }

    /**
     * Get SDK/Library version
     */
    public static String getVersion() {
        // This is the SDK version, which is separate from the hit format version sent with
        // requests.
        return "5.12";
    }

}
