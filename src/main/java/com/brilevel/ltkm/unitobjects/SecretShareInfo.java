package com.brilevel.ltkm.unitobjects;

import com.brilevel.ltkm.KeyCatalog;

/**
A ShareInfo's Data is comprised of a share and a RecoveryCardId
This will store a share and the associated RC Id with either the
array index of the card in its share bundle and a combination id,
or a crypto combination id.
*/
public class SecretShareInfo {
    /**
     * Generation 1 share: addressed by a numeric combination ID plus a card index, with the crypto
     * combination ID left null.
     */
    public SecretShareInfo(String rcid, long combinationid, int cardindex, byte[] share){
        this.rcid = rcid;
        this.combinationid = combinationid;
        this.secretshare = share;
        this.cardindex = cardindex;
        this.generation = CRYPTO_GEN_1;
 	this.cryptocombinationid = null;
    }

    /**
     * Share addressed by a crypto combination ID. The card index is CARDINDEX_UNUSED, the
     * combination ID is -1, and the generation is whatever the caller passes.
     */
    public SecretShareInfo(String rcid, String cryptocombinationid, byte[] share, int generation){
        this.rcid = rcid;
        this.cryptocombinationid = cryptocombinationid;
        this.secretshare = share;
        this.cardindex = SecretShareInfo.CARDINDEX_UNUSED;
        this.generation = generation;
        this.combinationid = -1;
    }


    /**
     * Returns which index this share occupies in its share bundle
     * @return int The value encapsulating the array index position.
     */
    public int getCardIndex(){
        return this.cardindex;
    }
    /**
     * Returns a Share's RecoveryCardId.
     * @return String The RecoveryCardId
     */
    public String getRecoveryCardID(){
        return this.rcid;
    }

    /**
     * Returns a Share's CombinationId, or -1, if combid not used
     * @return long the CombinationId
     */
    public long getCombinationID(){
	return this.combinationid;
    }
    /**
     * Returns a Share's generation
     * @return int generation number (CRYPTO_GEN_1,CRYPTO_GEN_2)
     */
    public int getGeneration(){
	return this.generation;
    }

    /**
     * Returns a Share's CryptoCombinationId, or null, if cryptocombid is not used.
     * @return String the CryptoCombinationId
     */
    public String getCryptoCombinationID(){
        return this.cryptocombinationid;
    }

    /**
     * This gives you the secret share
     */
    public byte[] getSecretShare(){
        // Returns the stored array itself, not a copy, so changes made by the caller change this
        // share.
        return this.secretshare;
    }

    /**
     * Returns bytes 20 to 39 of the secret share as the source DK ID string
     */
    public String getSourceDKID(){
        // Needs a share of at least 40 bytes; a shorter array throws
        // ArrayIndexOutOfBoundsException, and a null share throws NullPointerException.
        byte[] temp = new byte[20];
        System.arraycopy(secretshare, 20, temp, 0, 20);
        return KeyCatalog.stringify(temp);
    }

    public static int CARDINDEX_UNUSED=-1;

    /**
     * Stores the generation number of this share
     */

    private int generation;
    public static int CRYPTO_GEN_1 = 1;
    public static int CRYPTO_GEN_2 = 2;
    /**
     * Stores the CardIndex in the combination where this share is held
     */
    private int cardindex;
    private String rcid;
    /**
     * Stores the CombinationID of the Card.
     */
    private long combinationid;
    private String cryptocombinationid;
    /**
     * Stores the actual share.
     */
    private byte[] secretshare;

}
