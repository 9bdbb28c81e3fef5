package fr.evdevio.mesure.library.android;

/**
 * A Tagger.
 */
public interface Tagger {

    /**
     * Return the SDK tagger id
     *
     * @return int
     */
    int getId();


    /**
     * Return the product serial ( defined at creation time ).
     *
     * @return product serial
     */
    String getSerial();

    /**
     * Get the customData or an empty String is customData was null
     *
     * @return String
     */
    String getCustomData();

    /**
     * Set medialevel 1. The new value will be used in the next send
     *
     * @param level1 param
     */
    void setNewLevel1(String level1);

    /**
     * Return medialevel 1. The new value will be used in the next send
     *
     * @return medialevel 1 param
     */
    String getNewLevel1();

    /**
     * Set medialevel 2. The new value will be used in the next send
     *
     * @param level2 param
     */
    void setNewLevel2(String level2);

    /**
     * Return medialevel 2. The new value will be used in the next send
     *
     * @return medialevel 2 param
     */
    String getNewLevel2();

    /**
     * Set medialevel 3. The new value will be used in the next send
     *
     * @param level3 param
     */
    void setNewLevel3(String level3);

    /**
     * Return medialevel 3. The new value will be used in the next send
     *
     * @return medialevel 3 param
     */
    String getNewLevel3();

    /**
     * Set medialevel 4. The new value will be used in the next send
     *
     * @param level4 param
     */
    void setNewLevel4(String level4);

    /**
     * Return medialevel 4. The new value will be used in the next send
     *
     * @return medialevel 4 param
     */
    String getNewLevel4();

    /**
     * Set medialevel 5. The new value will be used in the next send
     *
     * @param level5 param
     */
    void setNewLevel5(String level5);

    /**
     * Return medialevel 5. The new value will be used in the next send
     *
     * @return medialevel 5 param
     */
    String getNewLevel5();

    /**
     * Set medialevel 6. The new value will be used in the next send
     *
     * @param level6 param
     */
    void setNewLevel6(String level6);

    /**
     * Return medialevel 6. The new value will be used in the next send
     *
     * @return medialevel 6 param
     */
    String getNewLevel6();

    /**
     * Set medialevel 7. The new value will be used in the next send
     *
     * @param level7 param
     */
    void setNewLevel7(String level7);

    /**
     * Return medialevel 7. The new value will be used in the next send
     *
     * @return medialevel 7 param
     */
    String getNewLevel7();

    /**
     * Set medialevel 8. The new value will be used in the next send
     *
     * @param level8 param
     */
    void setNewLevel8(String level8);

    /**
     * Return medialevel 8. The new value will be used in the next send
     *
     * @return medialevel 8 param
     */
    String getNewLevel8();

    /**
     * Set medialevel 9. The new value will be used in the next send
     *
     * @param level9 param
     */
    void setNewLevel9(String level9);

    /**
     * Return medialevel 9. The new value will be used in the next send
     *
     * @return medialevel 9 param
     */
    String getNewLevel9();

    /**
     * Set medialevel 10. The new value will be used in the next send
     *
     * @param level10 param
     */
    void setNewLevel10(String level10);

    /**
     * Return medialevel 10. The new value will be used in the next send
     *
     * @return medialevel 10 param
     */
    String getNewLevel10();

    /**
     * Set medialevel 11. The new value will be used in the next send
     *
     * @param level11 param
     */
    void setNewLevel11(String level11);

    /**
     * Return medialevel 11. The new value will be used in the next send
     *
     * @return medialevel 11 param
     */
    String getNewLevel11();

    /**
     * Set the media content id.
     *
     * @param contentId id
     */
    void setMediaContentId(String contentId);

    /**
     * Return the mediaContentId.
     *
     * @return The mediaContentId.
     */
    String getMediaContentId();

    /**
     * Set the media chaine
     *
     * @param chaine Chaine air name
     */
    void setMediaChannel(String chaine);

    /**
     * Return the media chaine
     *
     * @return String
     */
    String getMediaChannel();

    /**
     * Set the media diffusion mode
     *
     * @param mode live or replay
     */
    void setMediaDiffMode(String mode);

    /**
     * Return the media diffusion mode
     *
     * @return String
     */
    String getMediaDiffMode();

    /**
     * Set net measure
     *
     * @param NetMeasurement net value
     */
    void setNetMeasurement(String NetMeasurement);

    /**
     * Return the Net Measurement
     *
     * @return String
     */
    String getNetMeasurement();

}
