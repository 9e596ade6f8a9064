package com.brilevel.ltkm.unitobjects;

import com.brilevel.ltkm.ConfigDBCruncher;

/**
A Secret's Data is comprised of an ID and the creating MasterKey's Id
*/
public class Secret {

    /**
     * The quorum is stored as a single int; the minimum and maximum token counts come from it.
     */
    public Secret(long id, String mkid, int quorum){
        this.secretid = id;
        this.masterkeyid = mkid;
        this.quorum = quorum;
    }
    /**
     * Returns the Secret's quorum value.
     * @return int The Quorum
     */
    public int getQuorum(){
        return this.quorum;
    }
    /**
     * Returns a secret's creating MasterKey's ID
     * @return String the MasterKeyId
     */
    public String getMasterKeyID(){
        return masterkeyid;
    }
    /**
     * Returns the Secret's ID
     * @return The SecretID
     */
    public long getSecretID(){
        return secretid;
    }  
    /**
     * Returns the minimum number of tokens requested 
     * for this secret to be made available.
     * @return int The minimum number of tokens.
     */
    public int getMinimumNumberOfTokens(){
        // Not stored: recomputed from the quorum on every call, so it always follows the current
        // quorum value.
        return ConfigDBCruncher.getMinimumNumberOfTokens(quorum);
    }
    /**
     * Returns the maximum number of tokens for this secret's quorum.
     * @return int The maximum number of Tokens.
     */
    public int getMaximumNumberOfTokens(){
        return ConfigDBCruncher.getMaximumNumberOfTokens(quorum);
        
    }
    /**
     * The ID of the Secret.
     */
    private long secretid;
    /**
     * The ID of the MasterKey used in creating the Secret.
     */
    private String masterkeyid;
    /**
     * Stores the quorum requirements of this Secret.
     */
    private int quorum;

   
}
