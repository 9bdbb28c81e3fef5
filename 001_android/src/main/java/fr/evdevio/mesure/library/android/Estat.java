package fr.evdevio.mesure.library.android;

import android.content.Context;
import android.text.TextUtils;

import fr.evdevio.mesure.library.android.a.RequestQueue;
import fr.evdevio.mesure.library.android.a.d.AudienceTagger;
import fr.evdevio.mesure.library.android.a.d.StreamingTagger;
import fr.evdevio.mesure.library.android.core.util.Logger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Point d'entrée de la librairie
 *
 */
public class Estat {
    /**
     * Outer map keyed by audienceId; each value is an inner ConcurrentHashMap keyed by serial,
     * holding one tagger per (audienceId, serial) pair.
     */
    private static volatile ConcurrentHashMap audienceTaggers = new ConcurrentHashMap();

    /**
     * Point d'entrée de la librairie
     *
     * @param c Context du module
     */
    public static void init(Context c) {
        // Repeated calls are harmless: RequestQueue.init returns early once its context is set.
        RequestQueue.init(c);
    }


    /**
     * Construction d'un tag Audience
     *
     * @param audienceId    Identifiant Audience
     * @return              Tagger singleton associé à audienceId
     */
    public static EstatAudienceTagger getAudience(String audienceId) {
        return getAudience(audienceId, null);
    }

    /**
     * Construction d'un tag Audience
     *
     * @param audienceId    Identifiant Audience
     * @param serial        Identifiant de flux
     * @return              Tagger singleton associé à (audienceId, serial)
     */
    public static EstatAudienceTagger getAudience(String audienceId, String serial) {
        // Null and empty serial are folded into "" so both map to the same tagger.
        if(TextUtils.isEmpty(serial)){
            serial = "";
        }

        ConcurrentHashMap audienceTagger = (ConcurrentHashMap) audienceTaggers.get(audienceId);
        if(audienceTagger == null) {
            audienceTagger = new ConcurrentHashMap();
            audienceTaggers.putIfAbsent(audienceId, audienceTagger);
            // Re-read after putIfAbsent so concurrent callers all end up with the same inner map,
            // whichever thread's insert won.
            audienceTagger = (ConcurrentHashMap) audienceTaggers.get(audienceId);
        }

        EstatAudienceTagger audience = (EstatAudienceTagger) audienceTagger.get(serial);
        if(audience == null) {
            audienceTagger.putIfAbsent(serial, new AudienceTagger(audienceId, serial));
            // Same pattern: a losing thread's AudienceTagger is dropped and the stored instance is
            // returned, keeping one tagger per pair.
            audience = (EstatAudienceTagger) audienceTagger.get(serial);
        }

        return audience;

    }

    /**
     * Creation d'un Tag Streaming
     *
     * @param streamingId       Identifiant unique du tag streaming
     * @param serial            Identifiant de flux
     * @param pageView          Identifiant de pageview
     * @param host              Hôte de lecteur de média
     * @param port              Port de lecteur de média
     * @param streamingType     Type de streaming en cours
     * @param positionCallback  Callback de récupération de la position
     * @param streamingConfig   Informations generiques pour le streaming
     * @return                  Tag streaming
     */
    public static EstatStreamingTagger getStreaming(String streamingId, String serial, int pageView, String host, int port, EstatStreamingTagger.StreamingType streamingType, EstatStreamingTagger.PositionCallback positionCallback, EstatStreamingTagger.StreamingConfig streamingConfig) {
        // Not cached: each call builds a new StreamingTagger, unlike getAudience.
        return new StreamingTagger(streamingId, serial, pageView, host, port, streamingType, positionCallback, streamingConfig);
    }

    /**
     * Activation des logs
     *
     * @param log true pour activer les logs
     */
    public static void setLog(boolean log) {
        Logger.setLog(log);
    }

    /**
     * @return Numéro de version du module
     */
    public static String getVersion(){
        return "5.12.6";
    }
}
