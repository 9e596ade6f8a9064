package com.brilevel.ltkm.ui;

import com.brilevel.ltkm.ConfigDBCruncher;
import com.brilevel.ltkm.KeyCatalog;
import com.brilevel.ltkm.MasterKeyRecoverySource;
import com.brilevel.ltkm.unitobjects.Secret;
import com.brilevel.ltkm.unitobjects.SecretShareInfo;

/**
 * master key recovery source that reads the secret shares and secrets
 * from a key catalog.
 */
public class KeyCatalogRecoveryClient implements MasterKeyRecoverySource
{
    protected KeyCatalog theCatalog;
    protected long theCombinationID;
    /**
     * Start empty so every method still works with zero shares if the catalog lookup below fails.
     */
    protected SecretShareInfo[] theShares = new SecretShareInfo[0];
    protected Secret[] theSecrets = new Secret[0];

    /*
     * constructor for client to construct with this source.
     *
     * @param kc  master key management catalog we are to look up from
     * @param combinationid ID to get the secrets
     * @param mkid    masterkey ID to get the masterkey itself
     */
    public
    KeyCatalogRecoveryClient(KeyCatalog kc, long combinationid,
			     String mkid)
    {
	theCatalog = kc;
	theCombinationID = combinationid;
	try{
	    theShares =
		theCatalog.getSecretShareInfoGivenCombinationID(theCombinationID);
	    theSecrets = theCatalog.getSecretsGivenMasterKeyID(mkid);
	}catch(Exception e){
	    // A failed lookup is only printed; any array not yet assigned stays empty, so the source
	    // then reports no shares or secrets.
	    e.printStackTrace();
	}
    }

    /*
     * constructor for the 2.0 shares (secretshares_2_0table).
     *
     * @param kc  master key management catalog we are to look up from
     * @param combinationid 2.0 combination ID to get the secrets
     * @param mkid    masterkey ID to get the masterkey itself
     */
    public
    KeyCatalogRecoveryClient(KeyCatalog kc, String combinationid,
			     String mkid)
    {
	theCatalog = kc;
	try{
	    theShares =
		theCatalog.getSecretShareInfoGivenCombinationID(combinationid);
	    theSecrets = theCatalog.getSecretsGivenMasterKeyID(mkid);
	}catch(Exception e){
	    e.printStackTrace();
	}
    }

    /**
     * Return the card index given a recovery card ID
     */
     public int
     getCardIndex(String rcid)
     {
        for (int i=0; i<theShares.length; i++)
	{
	    // Card IDs match case-insensitively; an unknown ID gives 0.
	    if(theShares[i].getRecoveryCardID().equalsIgnoreCase(rcid)) return theShares[i].getCardIndex();

	}
	return 0;
     }


    /**
     * Return the maximum number of recovery tokens that can be processed by
     * the recovery client.
     */
    public int
    getMaximumNumberOfTokens()
    {
	// Limits come from the quorum of the first secret only, and are 0 when there are no secrets.
	return theSecrets.length == 0 ? 0 : ConfigDBCruncher.getMaximumNumberOfTokens(theSecrets[0].getQuorum());
    }


    /**
     * Return the minimum number of recovery tokens that can be processed by
     * the recovery client.
     */
    public int
    getMinimumNumberOfTokens()
    {
	return theSecrets.length == 0 ? 0 : ConfigDBCruncher.getMinimumNumberOfTokens(theSecrets[0].getQuorum());
    }

   //property is a 7-character prefix followed by the recovery card ID; returns that card's share
    public String
    getShareGivenProperty(String property )
    {
	String tmp = property.substring( 7 );
	// The ID length comes from the first share, so at least one share is required, all IDs are
	// taken to have that length, and the property must hold 7 plus that many characters. For
	// example, with 4-character IDs, "ABCDEFGrc01tail" yields "rc01".
	int idlen = theShares[0].getRecoveryCardID().length();
	String myid = tmp.substring(0, idlen);
        for(int i=0; i<theShares.length; i++)
        {
            if(myid.equalsIgnoreCase( theShares[i].getRecoveryCardID() ) )
            {
		return KeyCatalog.stringify( theShares[i].getSecretShare() );
            }
        }
        return null;
    }

    public boolean
                isKeyValid(String rcid)
    {
        for (int i=0; i<theShares.length; i++)
        {
            if(theShares[i].getRecoveryCardID().equalsIgnoreCase(rcid))
            return true;

        }
        return false;
    } 

}
