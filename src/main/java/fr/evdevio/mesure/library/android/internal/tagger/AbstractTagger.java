/*
 * Holds the identity and hit parameters shared by every tagger: a numeric id taken from EstatAgent
 * at construction, the site serial, eleven level strings, and the media and net-measurement
 * strings. The constructor checks the serial. If the serial is null or empty, it logs an error and
 * clears wellInitialised, but it still builds the object and stores the serial. Subclasses check
 * wellInitialised before doing any work. All other fields are plain setter/getter pairs with no
 * validation. A field stays null until it is set, and it can be cleared again by passing null.
 */
package fr.evdevio.mesure.library.android.internal.tagger;

import fr.evdevio.mesure.library.android.Tagger;
import fr.evdevio.mesure.library.android.internal.EstatAgent;
import fr.evdevio.mesure.library.android.internal.util.DebugLog;

/**
 * La classe <code>AbstractTagger</code> représente un Tagger abstrait hérité
 * par tous les Tagger concrets.
 */
public abstract class AbstractTagger implements Tagger {

    /**
     * L'identifiant unique du Tagger
     */
    private int     mId;
    /**
     * Kept even when invalid, so getSerial can return null or an empty string on a tagger whose
     * wellInitialised is false.
     */
    private String  mSerial;
    private String  mNewLevel1;
    private String  mNewLevel2;
    private String  mNewLevel3;
    private String  mNewLevel4;
    private String  mNewLevel5;
    private String  mNewLevel6;
    private String  mNewLevel7;
    private String  mNewLevel8;
    private String  mNewLevel9;
    private String  mNewLevel10;
    private String  mNewLevel11;
    private String  mMediaContentId;
    private String  mMediaDiffMode;
    private String  mMediaChannel;
    private String  mNetMeasurement;

    /**
     * This is the only record of a construction failure, since nothing is thrown. Only the
     * constructors shown clear it and nothing sets it back, so a tagger built with a bad serial
     * stays disabled for its whole life. For example, AudienceTaggerImpl.sendHit returns at once
     * while this is false.
     */
    protected boolean wellInitialised=true;

    /**
     * Constructeur de la classe AbstractTagger.
     * 
     * @param serial le numero de serie du site a associer aux hits.
     */
    public AbstractTagger(String serial) {

        // The id is drawn before the serial is checked, so a tagger that ends up disabled still
        // uses up an id from EstatAgent.
        mId = EstatAgent.nextId();

        // Only null and length zero are rejected. A serial of a single space has length 1, so it
        // passes and the tagger stays enabled.
        if(serial == null || serial.isEmpty()){
        	String message = "ERROR : serial cannot be null or empty !";
    		DebugLog.v(message);
    		DebugLog.e(message);

        	// The failure is recorded instead of thrown, so callers get a usable object that
        	// silently sends nothing.
        	wellInitialised=false;
        }
        
        mSerial = serial;
    }

    @Override
    public int getId() {
        return mId;
    }

    @Override
    public String getSerial() {
        return mSerial;
    }

    @Override
    public void setNewLevel1(String level) {
        mNewLevel1 = level;
    }

    @Override
    public String getNewLevel1() {
        return mNewLevel1;
    }

    @Override
    public void setNewLevel2(String level) {
        mNewLevel2 = level;
    }

    @Override
    public String getNewLevel2() {
        return mNewLevel2;
    }

    @Override
    public void setNewLevel3(String level) {
        mNewLevel3 = level;
    }

    @Override
    public String getNewLevel3() {
        return mNewLevel3;
    }

    @Override
    public void setNewLevel4(String level) {
        mNewLevel4 = level;
    }

    @Override
    public String getNewLevel4() {
        return mNewLevel4;
    }

    @Override
    public void setNewLevel5(String level) {
        mNewLevel5 = level;
    }

    @Override
    public String getNewLevel5() {
        return mNewLevel5;
    }

    @Override
    public void setNewLevel6(String level) {
        mNewLevel6 = level;
    }

    @Override
    public String getNewLevel6() {
        return mNewLevel6;
    }

    @Override
    public void setNewLevel7(String level) {
        mNewLevel7 = level;
    }

    @Override
    public String getNewLevel7() {
        return mNewLevel7;
    }

    @Override
    public void setNewLevel8(String level) {
        mNewLevel8 = level;
    }

    @Override
    public String getNewLevel8() {
        return mNewLevel8;
    }

    @Override
    public void setNewLevel9(String level) {
        mNewLevel9 = level;
    }

    @Override
    public String getNewLevel9() {
        return mNewLevel9;
    }

    @Override
    public void setNewLevel10(String level) {
        mNewLevel10 = level;
    }

    @Override
    public String getNewLevel10() {
        return mNewLevel10;
    }

    @Override
    public void setNewLevel11(String level) {
        mNewLevel11 = level;
    }

    @Override
    public String getNewLevel11() {
        return mNewLevel11;
    }

    @Override
    public void setMediaContentId(String mediaContentId) {
        mMediaContentId = mediaContentId;
    }

    @Override
    public String getMediaContentId() {
        return mMediaContentId;
    }

    @Override
    public void setMediaDiffMode(String mediaDiffMode) {
        mMediaDiffMode = mediaDiffMode;
    }

    @Override
    public String getMediaDiffMode() {
        return mMediaDiffMode;
    }

    @Override
    public void setMediaChannel(String mediaChannel) {
        mMediaChannel = mediaChannel;
    }

    @Override
    public String getMediaChannel() {
        return mMediaChannel;
    }

    @Override
    public void setNetMeasurement(String netMeasurement) {
        mNetMeasurement = netMeasurement;
    }

    @Override
    public String getNetMeasurement() {
        return mNetMeasurement;
    }
}
