/*
 * Links a secret ID to the combination that holds its shares, in one of two forms. The first is a
 * numeric combination ID marked generation 1; the second is a crypto combination ID string marked
 * generation 2. Each constructor sets the unused form to a sentinel, -1 or null, so getGeneration
 * tells callers which form applies.
 */
package com.brilevel.ltkm.unitobjects;

/**
 * A mapping from SecretID to CombinationIDs
 */
public class ShareToCombinationMapping {


    /**
     * Constructor
     */
    public ShareToCombinationMapping(long combinationid, long secretid){
        this.combinationid = combinationid;
	this.cryptocombinationid = null;
        this.secretid = secretid;
	this.generation = SecretShareInfo.CRYPTO_GEN_1;
    }

    public ShareToCombinationMapping(String cryptocombinationid, long secretid){
        // -1 marks the numeric ID as unused, matching SecretShareInfo's generation-2 constructor.
        this.combinationid = -1;
        this.cryptocombinationid = cryptocombinationid;
        this.secretid = secretid;
	this.generation = SecretShareInfo.CRYPTO_GEN_2;
    }

    /**
     * Get this ShareToCombination's CombinationID
     */
    public long getCombinationID(){
        return combinationid;
    }
    /**
     * Get this ShareToCombination's CryptoCombinationID
     */
    public String getCryptoCombinationID(){
        return cryptocombinationid;
    }
    /**
     * Get this ShareToCombination's SecretID
     */
    public long getSecretID(){
        return secretid;
    }
    /**
     * Get this ShareToCombination's Key Generation
     */
    public int getGeneration(){
	return generation;
    }

    private long combinationid;
    private String cryptocombinationid;
    private long secretid;
    private int generation;
}
