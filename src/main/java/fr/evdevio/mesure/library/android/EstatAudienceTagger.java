package fr.evdevio.mesure.library.android;

/**
 * Use this Tagger for audience measure.
 */
public interface EstatAudienceTagger extends Tagger {

    /**
     * Send an audience hit with one level.
     *
     * @param level1 level 1 ( c )
     */
    void sendHit(String level1);

    /**
     * Send an audience hit with two levels.
     *
     * @param level1 level 1 ( c )
     * @param level2 level 2 ( p )
     */
    void sendHit(String level1, String level2);

    /**
     * Send an audience hit with three levels.
     *
     * @param level1 level 1 ( c )
     * @param level2 level 2 ( p )
     * @param level3 level 3 ( l3 )
     */
    void sendHit(String level1, String level2, String level3);

    /**
     * Send an audience hit with four levels.
     *
     * @param level1 level 1 ( c )
     * @param level2 level 2 ( p )
     * @param level3 level 3 ( l3 )
     * @param level4 level 4 ( l4 )
     */
    void sendHit(String level1, String level2, String level3, String level4);
}
