package com.brilevel.ltkm;

import com.brilevel.db.DatabaseManager;
import com.brilevel.error.BrilevelException;
import com.brilevel.ltkm.unitobjects.ConfigDBToCryptainerKeyMapping;
import com.brilevel.ltkm.unitobjects.Cryptainer;
import com.brilevel.ltkm.unitobjects.CryptainerKey;
import com.brilevel.ltkm.unitobjects.DataFort;
import com.brilevel.ltkm.unitobjects.BrilevelKey;
import com.brilevel.ltkm.unitobjects.ISCSICryptainer;
import com.brilevel.ltkm.unitobjects.PoolCryptainer;
import com.brilevel.ltkm.unitobjects.RecoveryCard;
import com.brilevel.ltkm.unitobjects.SANCryptainer;
import com.brilevel.ltkm.unitobjects.SecretShareInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads a DataFort configuration database through ConfigDBReader and copies DataFort, cluster,
 * config db, master key, cryptainer, cryptainer key and recovery card data into the catalogs. A
 * successful processConfigDB drops the reader, so getReader returns null and reader-based methods
 * need a new loadConfigDB first.
 */
public final class ConfigDBCruncher implements MasterKeyRecoverySource {
	//unique DF number
	static int dfi;
	private ConfigDBProgressListener theListener;
	private boolean isLoaded;
        private boolean configdbidKnown;
	protected ConfigDBReader theCDBReader;
	private LTKMSystem parent; //backpointer to parent
	private String theOriginalPath;//path of original file
	private String theWorkDir;

	/**
	 *Constructor.
	 *@param parent Parent is where object gets access to other classes.
	 */
	public ConfigDBCruncher(LTKMSystem parent) {
		this.parent = parent;
		configdbidKnown = false;
	}
	/**
	 *This method loads a DataFort configuration database.
	 *@param cfgdb pathname of DataFort configuration database .dda file
	 *@param workDir working directory for decryption operations
	 */
	public synchronized void loadConfigDB(String cfgdb, String workDir, Logger logger)
	throws FileNotFoundException, IOException, ConfigDBReader.UnknownTypeException,
	ConfigDBReader.UUDecodeException, ConfigDBReader.LoadException, BrilevelException {
		loadConfigDB( new File(cfgdb), new File(workDir), logger, null);
	}
	/**
	 *This method loads a DataFort configuration database.
	 *@param cfgdb File denoting pathname of DataFort configuration database .dda file
	 *@param workDir File denoting working directory for decryption operations
	 */
	public synchronized void loadConfigDB(File cfgdb, File workDir, Logger logger, SessionLog slog)
	throws FileNotFoundException, IOException, ConfigDBReader.UnknownTypeException,
	ConfigDBReader.UUDecodeException, ConfigDBReader.LoadException, BrilevelException {
		theOriginalPath = cfgdb.getAbsolutePath();		
		theWorkDir = workDir.toString();
		// The reader takes the listener set at load time. A listener set later reaches the reader
		// only through addCDBProgressListenerToReader.
		theCDBReader = new ConfigDBReader(theListener, logger, cfgdb, workDir, slog);
		isLoaded = true;
	}
	public synchronized void processConfigDB() throws BrilevelException {
		try {
			// Progress stages run from 0 to 7 in step order. The listener may be null, so every
			// update is guarded.
			if(theListener != null)
				theListener.updateExtractInfo(0);
			// Each step below opens and commits its own transaction, so a failure in a later step
			// rolls back only that step. Rows written by earlier steps stay. processDataFortInfo
			// and processClusterInfo run without a transaction. The modification lock is held
			// across all steps and released in finally.
			DatabaseManager.getModificationLock("ConfigDBCruncher");
			processDataFortInfo();
			processClusterInfo();
			if(theListener != null)
				theListener.updateExtractInfo(1);
			processConfigDBInfo();
			if(theListener != null)
				theListener.updateExtractInfo(2);
			processMasterKeyInfo();
			if(theListener != null)
				theListener.updateExtractInfo(3);
			//must be done before cryptainer key info
			if(theCDBReader.getDataFortType() == DataFort.SAN_1_5 ||
			   theCDBReader.getDataFortType() == DataFort.SAN_1_6 ||
			   theCDBReader.getDataFortType() == DataFort.SAN_2_0) {
				processSANCryptainerInfo();
			}
                        else if(theCDBReader.getDataFortType() == DataFort.ISCSI_1_6 ||
                                theCDBReader.getDataFortType() == DataFort.ISCSI_2_0) {
                                processISCSICryptainerInfo();

                        }
                        else if(theCDBReader.getDataFortType() == DataFort.SAN_1_8) {
				processPoolCryptainerInfo();
                        }
			else {
				processCryptainerInfo();
			}
			if(theListener != null)
				theListener.updateExtractInfo(4);
			processCryptainerKeyInfo();
			if(theListener != null)
				theListener.updateExtractInfo(5);
			processRecoveryCardInfo();
			if(theListener != null)
				theListener.updateExtractInfo(6);
			parent.getAuditor().info("Successful Configuration Database Load from " + theCDBReader.getDataFortHostName()
						+ ".");
			//must happen after processing
			theCDBReader.cleanUp(theWorkDir);
			//let it leave the scope
			theCDBReader = null;
			//run the garbage collector
			System.runFinalization();
			System.gc();
			if(theListener != null) {
				theListener.updateExtractInfo(7);
				theListener.newBar();
			}
		}
		catch(Exception e) {
			parent.getAuditor().warning("Error loading configuration database.");
			// The temporary files in the work directory are removed on failure as well as on
			// success.
			theCDBReader.cleanUp(theWorkDir);
			if(e instanceof BrilevelException) throw (BrilevelException)e;
			throw new BrilevelException("Error inserting DB info", e);
		}
		finally {
			DatabaseManager.releaseModificationLock();
		}
	}
	public void storeConfigDB() throws BrilevelException  {
		try {
			String dfid = theCDBReader.getDataFortID();
			//get the current working directory-used to construct store
			//filename
			File nameToStore =
				new File(System.getProperty("user.dir"), getStorageFileName(dfid));
			// Creates configdbstore under the process working directory. A file already stored for
			// the same dfid is overwritten.
			nameToStore.getParentFile().mkdirs();
			theCDBReader.copyInputStream(
				new BufferedInputStream(new FileInputStream(theOriginalPath)),
				new BufferedOutputStream(new FileOutputStream(nameToStore))
			);

		}
		catch(Exception e) {
			parent.getAuditor().log("Error storing configuration database.");
			theCDBReader.cleanUp(theWorkDir);
			if(e instanceof BrilevelException)
				throw (BrilevelException)e;
			throw new BrilevelException(e);
		}
	}
	/**
	 * This is a relative path that storeConfigDB resolves against user.dir. A dfid of "abc" gives
	 * configdbstore/abcdb.df.
	 */
	public String getStorageFileName(String dfid) {
		Calendar.getInstance();
		return new String("configdbstore/" + dfid + "db.df");
	}
	public boolean isLoaded() {
		return(isLoaded);
	}
	public void cleanUp() {
		theCDBReader.cleanUp(theWorkDir);
	}
	public void processDataFortInfo()
	throws BrilevelException {
		try {
			String dfid = theCDBReader.getDataFortID();
			int type = theCDBReader.getDataFortType();
			String dfname = theCDBReader.getDataFortName();
			String dfhostname = theCDBReader.getDataFortHostName();
			String dfdescription = theCDBReader.getDataFortDescription();
			String productname = theCDBReader.getDataFortProductName();
			parent.getCDBCatalog().insertDataFortInfo(
				dfid,
				type,
				prepDataFortName(dfname, dfid, parent.getCDBCatalog()),
				dfhostname,
				dfdescription,
				DataFort.DATAFORT_ACTIVE,
				productname
			);
		}
		catch(Exception e) {
			if(e instanceof BrilevelException)
				throw (BrilevelException)e;
			throw new BrilevelException("df", e);
		}
	}
	public void processConfigDBInfo() throws BrilevelException {
		try {
			parent.getDBManager().startTransaction();
			String configdbid = theCDBReader.getConfigDBID();
			String dfid = theCDBReader.getDataFortID();
			// This is the same relative name storeConfigDB writes to, so the backup row names the
			// stored copy.
			String filename = getStorageFileName(dfid);
			long time = Calendar.getInstance().getTimeInMillis();

			byte[] vaultkey = theCDBReader.getVaultKey();
			byte[] vaultr1r2 = theCDBReader.getVaultR1R2();
			byte[] signingkey = theCDBReader.getSigningKey();
                        // Read before the backup row is inserted, so it reports whether this
                        // config db id was seen on an earlier load.
                        configdbidKnown = parent.getCDBCatalog().isConfigDBIDKnown(configdbid);

			parent.getCDBCatalog().insertConfigDBBackupInfo(
				configdbid,
				dfid,
				time,
				filename,
				vaultkey,
				vaultr1r2,
				signingkey
			);

			String primarydbid = theCDBReader.getPrimaryDBID();
			parent.getCDBCatalog().insertConfigDBInfo(configdbid, primarydbid);

			parent.getDBManager().endTransaction();
		}
		catch(Throwable e) {
			parent.getDBManager().rollback();
			if(e instanceof BrilevelException)
				throw (BrilevelException)e;
			throw new BrilevelException(e);
		}
	}
	public void processClusterInfo()
	throws BrilevelException {
		try {
			//get the dfid of this object that's being processed
			String dfid = theCDBReader.getDataFortID();
			String[] members = theCDBReader.getClusterMembers();
			//insert each member 
			for(int i = 0; i < members.length; i++) {
				//insert unless null or trivial
				if(members[i] != null && dfid.equals(members[i]) == false) {
					parent.getCDBCatalog().insertClusterInfo(dfid, members[i]);
				}
			} 
		}
		catch(Exception e) {
			if(e instanceof BrilevelException)
				throw (BrilevelException)e;
			throw new BrilevelException("cluster", e);
		}
	}
	public void processMasterKeyInfo()
	throws BrilevelException {
		try {
			parent.getDBManager().startTransaction();
			String configdbid = theCDBReader.getConfigDBID();
			String mkid = theCDBReader.getMasterKeyID();
			//get the latest/biggest version number in the config database that is using
			//this master key so that we can get the latest loaded version and increment it
			long version = parent.getKeyCatalog().getLatestVersionOfCDBIDAndMKID(configdbid,
                          mkid);

			parent.getKeyCatalog().insertMasterKeyInfo(mkid);
			//the version that get's inserted is the largest version that we have a record of
			//in the lkm for that CDBID-MKID pairing plus 1
			parent.getKeyCatalog().insertConfigDBMKInfo(configdbid, mkid, (version + 1));
			//if it's a 2.0 config db then write domain key to database
			if(theCDBReader.getDataFortType() == DataFort.NAS_2_0) {
				String rpcid = theCDBReader.getRecoveryPolicyKeyID();
				byte[] encryptedkey = theCDBReader.getEncryptedDomainKey();
				parent.getKeyCatalog().insertDomainKeyEncryptorInfo(rpcid, mkid, encryptedkey);
			}
			parent.getDBManager().endTransaction();
		}
		catch(Exception e) {
			parent.getDBManager().rollback();
			if(e instanceof BrilevelException)
				throw (BrilevelException)e;
			throw new BrilevelException("mkerror", e);
		}
	}
	public void processCryptainerInfo()
	throws BrilevelException {
		try {
			Cryptainer[] theCrypts;
			parent.getDBManager().startTransaction();
			theCrypts = theCDBReader.getAllCryptainersFromDB();
			//if a particular config has already been loaded, then we
			//mark all its old cryptainers inactive.
			markAssociatedCryptainersInactive(theCDBReader.getConfigDBID());
			//now the actual cryptainer ids in the current config
			String cdbid = theCDBReader.getConfigDBID();
			for(int i = 0; i < theCrypts.length; i++) {
                      System.out.println("Inserting crypt " + i);
				parent.getKeyCatalog().insertCryptainerInfo(theCrypts[i]);
				//we only associate one ckid with a cryptainer, so
				//no loop is needed
				String cryptainerid = theCrypts[i].getID();
				String ckid = theCrypts[i].getCryptainerKeyID();
				// Each load adds a new mapping version, e.g. a latest of 2 gives 3, so earlier
				// mappings stay.
				long version = parent.getKeyCatalog().getLatestVersionOfCryptIDAndCKID(cryptainerid,
								                  ckid);
				//insert the cryptainer->ckid mapping
				parent.getKeyCatalog().insertCryptainerCKMappingInfo(cryptainerid, ckid, (version + 1));
				//now if this config db is anywhere in translated objects, remove the record
				parent.getKeyCatalog().deleteTranslatedCryptainer(cdbid, cryptainerid);
			}
			parent.getDBManager().endTransaction();
		}
		catch(Exception e) {
			parent.getDBManager().rollback();
			if(e instanceof BrilevelException)
				throw (BrilevelException)e;
			throw new BrilevelException("cinfo", e);
		}
	}
	public void processSANCryptainerInfo()
	throws BrilevelException {
		try {
			parent.getDBManager().startTransaction();
			SANCryptainer[] theSANCrypts = theCDBReader.getAllSANCryptainersFromDB();
			//if a particular config has already been loaded, then we
			//mark all its old cryptainers inactive.
			markAssociatedCryptainersInactive(theCDBReader.getConfigDBID());
			//now the actual cryptainer ids in the current config
			String cdbid = theCDBReader.getConfigDBID();
			for(int i = 0; i < theSANCrypts.length; i++) {
				parent.getKeyCatalog().insertSANCryptainerInfo(theSANCrypts[i]);
				//we only associate one ckid with a cryptainer, so
				//no loop is needed
				String cryptainerid = theSANCrypts[i].getID();
				String ckid = theSANCrypts[i].getCryptainerKeyID();
				long version = parent.getKeyCatalog().getLatestVersionOfCryptIDAndCKID(cryptainerid,
								                  ckid);
				//insert the cryptainer->ckid mapping
				parent.getKeyCatalog().insertCryptainerCKMappingInfo(cryptainerid, ckid, (version + 1));
				//now if this config db is anywhere in translated objects, remove the record
				parent.getKeyCatalog().deleteTranslatedCryptainer(cdbid, cryptainerid);
			}
			parent.getDBManager().endTransaction();
		}
		catch(Exception e) {
			parent.getDBManager().rollback();
			if(e instanceof BrilevelException)
				throw (BrilevelException)e;
			throw new BrilevelException("sancinfo", e);
		}
	}
	public void processPoolCryptainerInfo()
	throws BrilevelException {
		try {
			parent.getDBManager().startTransaction();
			PoolCryptainer[] thePoolCrypts = theCDBReader.getAllPoolCryptainersFromDB();
			//if a particular config has already been loaded, then we
			//mark all its old cryptainers inactive.
			markAssociatedCryptainersInactive(theCDBReader.getConfigDBID());
			//now the actual cryptainer ids in the current config
			String cdbid = theCDBReader.getConfigDBID();
			for(int i = 0; i < thePoolCrypts.length; i++) {
				parent.getKeyCatalog().insertPoolCryptainerInfo(thePoolCrypts[i]);
				//we only associate one ckid with a cryptainer, so
				//no loop is needed
				String cryptainerid = thePoolCrypts[i].getID();
				String ckid = thePoolCrypts[i].getCryptainerKeyID();
				long version = parent.getKeyCatalog().getLatestVersionOfCryptIDAndCKID(cryptainerid,
								                  ckid);
				//insert the cryptainer->ckid mapping
				parent.getKeyCatalog().insertCryptainerCKMappingInfo(cryptainerid, ckid, (version + 1));
				//now if this config db is anywhere in translated objects, remove the record
				parent.getKeyCatalog().deleteTranslatedCryptainer(cdbid, cryptainerid);
			}
			parent.getDBManager().endTransaction();
		}
		catch(Exception e) {
			parent.getDBManager().rollback();
			if(e instanceof BrilevelException)
				throw (BrilevelException)e;
			throw new BrilevelException("sancinfo", e);
		}
	}
	public void processISCSICryptainerInfo()
	throws BrilevelException {
		try {
			parent.getDBManager().startTransaction();
			ISCSICryptainer[] theISCSICrypts = theCDBReader.getAllISCSICryptainersFromDB();
			//if a particular config has already been loaded, then we
			//mark all its old cryptainers inactive.
			markAssociatedCryptainersInactive(theCDBReader.getConfigDBID());
			//now the actual cryptainer ids in the current config
			String cdbid = theCDBReader.getConfigDBID();
			for(int i = 0; i < theISCSICrypts.length; i++) {
				parent.getKeyCatalog().insertISCSICryptainerInfo(theISCSICrypts[i]);
				//we only associate one ckid with a cryptainer, so
				//no loop is needed
				String cryptainerid = theISCSICrypts[i].getID();
				String ckid = theISCSICrypts[i].getCryptainerKeyID();
				long version = parent.getKeyCatalog().getLatestVersionOfCryptIDAndCKID(cryptainerid,
								                  ckid);
				//insert the cryptainer->ckid mapping
				parent.getKeyCatalog().insertCryptainerCKMappingInfo(cryptainerid, ckid, (version + 1));
				//now if this config db is anywhere in translated objects, remove the record
				parent.getKeyCatalog().deleteTranslatedCryptainer(cdbid, cryptainerid);
			}
			parent.getDBManager().endTransaction();
		}
		catch(Exception e) {
			parent.getDBManager().rollback();
			if(e instanceof BrilevelException)
				throw (BrilevelException)e;
			throw new BrilevelException("sancinfo", e);
		}
	}
	/**
	 *This is a method that marks cryptainers inactive--i.e it's called 
	 *when cryptainers created earlier are to be retired. USe in conjunction
	 *with insertCryptainer to retire cryptainer with old ids, and replace them with
	 *new ones.
	 *@param configdbid ID of config db that cryptainers will be retired from
	 */
	public void markAssociatedCryptainersInactive(String configdbid)
	throws BrilevelException {
		//now retire the old cryptainers
		String[] cryptids = parent.getKeyCatalog().
			getCryptainerIDsGivenCryptainerKeyIDs(
				 parent.getKeyCatalog().
					getUntranslatedCryptainerKeyIDsGivenConfigDBID(
						configdbid
					)
				);
		//something went wrong earlier, don't want to crash
		if(cryptids == null) return;
		// Every cryptainer reached through this config db's untranslated cryptainer keys is marked
		// inactive. The calling method then inserts the cryptainers present in this load.
		for(int i = 0; i < cryptids.length; i++) {
			parent.getKeyCatalog().markCryptainerInactive(cryptids[i]);
		}
	}
	public void processCryptainerKeyInfo()
	throws BrilevelException {
		try {
			parent.getDBManager().startTransaction();
			String configdbid = theCDBReader.getConfigDBID();
			String mkid = theCDBReader.getMasterKeyID();
			String dfid = theCDBReader.getDataFortID();
			CryptainerKey[] theCryptKeys = theCDBReader.getAllCryptainerKeysFromDB();
			// The base id is fetched once. New keys take keyIDToUse + i, where i is the array
			// position, so keys that are skipped or already present leave unused ids in that
			// range.
			long keyIDToUse = parent.getKeyCatalog().getBaseKeyIDToUse();
			for(int i = 0; i < theCryptKeys.length; i++) {
                        System.out.println("Inserting cryptkey " + i);
				//if we're dealing with the same key as the key that encrypted it...
				//latest ckms fall under this category
				if(theCryptKeys[i].getEncryptingMasterKeyID().equals(mkid) == true) {
					parent.getKeyCatalog().insertCryptainerKeyInfo(theCryptKeys[i].getID());
					long version = parent.getKeyCatalog().getLatestVersionOfCDBIDAndCKID(configdbid,
									     						theCryptKeys[i].getID());
					parent.getKeyCatalog().insertConfigDBCKMappingInfo(
						configdbid, dfid,
						theCryptKeys[i].getID(), (version + 1),
						ConfigDBToCryptainerKeyMapping.STATUS_REAL);
					//now it's time to attempt an insertion
					//If this ck-key pair is NOT in db, then enter it.
					//check if a row matching both ids exists
					BrilevelKey test =
						parent.getKeyCatalog().getBrilevelKeyGivenBothIDs(theCryptKeys[i].getID(),
												 theCryptKeys[i].getEncryptingMasterKeyID());
					//time to decide insert/update based on presence/absence of ck-key pair
					if( test == null)
					{
						//the pair isn't in db, so make room with a new CryptainerKeyMasterKeyMapping
						//then add the key under the base keyid offset by the index
						parent.getKeyCatalog().insertCryptainerKeyMasterKeyMappingInfo(
									     theCryptKeys[i].getID(),
									     theCryptKeys[i].getEncryptingMasterKeyID(),
									     keyIDToUse + i
									     );
						BrilevelKey key = theCryptKeys[i].getKey();
						parent.getKeyCatalog().insertBrilevelKey( keyIDToUse + i, key.getAlgVersion(), key.getFlags(),
										     key.getKey(), key.getSignature(), key.getR1R2(), key.getTimestamp(), key.getMeta());
					}
					else
					{
						//the pair IS in db, update the existing key
						BrilevelKey key = theCryptKeys[i].getKey();
						// An existing pair keeps its key id, and the key row is written again with
						// the values from this load.
						parent.getKeyCatalog().insertBrilevelKey( test.getKeyID(), key.getAlgVersion(), key.getFlags(),
										     key.getKey(), key.getSignature(), key.getR1R2(), key.getTimestamp(), key.getMeta());
					}
				}
			}//end for i<theCryptKeys.length
			parent.getDBManager().endTransaction();
		}//end try
		catch(Exception e) {
			parent.getDBManager().rollback();
			if(e instanceof BrilevelException)
				throw (BrilevelException)e;
			throw new BrilevelException("cryptkeyinfo ", e);
		}
	}
	/**
	 *This method checks whether any recovery card from this configuration is
	 *missing from the Logical Key Machine
	 *@return true if at least one card is not present, otherwise false
	 */
	public boolean newRecoveryCardsPresentForMKID()
	throws BrilevelException {
		// Card indexes in the config db are 1-based, hence i + 1 below. The method returns true at
		// the first index whose card id is not in the catalog for this master key. With max 0 it
		// returns false.
		int max = theCDBReader.getMaxTokenNumFromDB();
		String mkid = theCDBReader.getMasterKeyID();
		RecoveryCard[] rcards =
			parent.getKeyCatalog().getRecoveryCardsGivenMKID(mkid);
		//check the indexes to see if the cards are there
		for(int i = 0; i < max; i++) {
			String rcid = theCDBReader.getRCIDGivenIndex(i + 1);
			boolean isPresent = false;
			for(int j = 0; j < rcards.length; j++) {
				if(rcards[j].getID().equals(rcid)) {
					isPresent = true;
					break;
				}
			}
			if(isPresent == false) return(true);
		}
		//all present
		return(false);
	}
	/**
	 *Adds only the card information without inserting any shares or combinations
	 *to the LKM.  This should only be used if the MK itself already exists.  If
	 *not, all the cards associated with that MK will be found, and you still
	 *won't have any valid shares, so decryption would be impossible.
	 */
	public void addOnlyRecoveryCardInfo() throws BrilevelException {
		int maxNumOfCards = theCDBReader.getMaxTokenNumFromDB();
		String[] rcids = new String[maxNumOfCards];
		RecoveryCard[] rcinfos = new RecoveryCard[maxNumOfCards];
		int[] temp = new int[maxNumOfCards];
		// Cards are numbered 1..max, so the indexes passed run from 1 through maxNumOfCards.
		for(int i = 0; i < maxNumOfCards; i++) temp[i] = i+1;
		rcids = theCDBReader.getRecoveryCardIDsGivenCardIndexes(temp);
		rcinfos = theCDBReader.getRecoveryCardInfoGivenIDAndIndexes(rcids, temp);
		for(int i = 0; i < maxNumOfCards; i++) {
			parent.getKeyCatalog().insertRecoveryCardInfo(rcinfos[i].prepForInsert());
		}
	}
	/**
	 *Primary method for processing recovery card (and shares) info.
	 */
	public void processRecoveryCardInfo() throws BrilevelException {
		try {
			// For non-2.0 config dbs, when every card is already known, only card info is inserted
			// and no new secret or shares are created. That return happens before any transaction
			// is started.
			if(theCDBReader.getDataFortType() != DataFort.NAS_2_0) {
				if(newRecoveryCardsPresentForMKID() == false) {
					addOnlyRecoveryCardInfo();
					return;
				}
				parent.getDBManager().startTransaction();
				long secretid = parent.getKeyCatalog().getNextSecretID();
				String mkid = theCDBReader.getMasterKeyID();
				int quorum = getQuorumSettings();
				parent.getKeyCatalog().insertSecretInfo(secretid, mkid, quorum);
				int numOfCombinations = getNumberOfCombinations();
				long baseCombinationID = parent.getKeyCatalog().getBaseCombinationID();
				for(int i = 0; i < numOfCombinations; i++) {
					processSecretSharesAndShareCombinationInfo(i, secretid, baseCombinationID);
				}
				parent.getDBManager().endTransaction();
			}
			else {
				//get all the recovery cards
				RecoveryCard[] arr = theCDBReader.getAllRecoveryCards_2_0();
				boolean allRecoveryCardsAlreadyPresent = true;
				for(int i = 0; i < arr.length; i++) {
					//insert them all, whether already present or not
					parent.getKeyCatalog().insertRecoveryCardInfo(arr[i]);
				}
				// One secret id serves every combination first seen in this load, and
				// insertSecretInfo runs once per new combination with that same id. Shares are
				// inserted for every entry, including those of combinations already known.
				long secretid = parent.getKeyCatalog().getNextSecretID();
				String mkid = theCDBReader.getMasterKeyID();
				int quorum = getQuorumSettings();
				SecretShareInfo[] sarr = theCDBReader.getAllSecretShares_2_0();
				for(int i = 0; i < sarr.length; i++) {
					//if it hasn't been seen before, insert the combination id
					if(false == parent.getKeyCatalog().doesCombinationID_2_0AlreadyExistInLKM(sarr[i].getCryptoCombinationID())) {
						parent.getKeyCatalog().insertShareCombinationInfo(sarr[i].getCryptoCombinationID(), secretid);
						parent.getKeyCatalog().insertSecretInfo(secretid, mkid, quorum);
					}
					parent.getKeyCatalog().insertSecretShareInfo(sarr[i].getRecoveryCardID(), 
										     sarr[i].getCryptoCombinationID(), 
										     KeyCatalog.stringify(sarr[i].getSecretShare()));
				}
			}
		}
		catch(Exception e) {
			parent.getDBManager().rollback();
			if(e instanceof BrilevelException)
				throw (BrilevelException)e;
			throw new BrilevelException("rcinfo ", e);
		}
	}
	/**
	 *called with the (N-1)th combination
	 */
	protected void processSecretSharesAndShareCombinationInfo(int index, long secretid, long baseComboID)
	throws BrilevelException {
		int minNumOfCards = theCDBReader.getMinTokenNumFromDB();
		int[][] indexToUse = null;
		try {
			// Combination ids are consecutive from the base fetched once in
			// processRecoveryCardInfo, so indexes 0..N-1 map to base..base+N-1.
			long combinationid = baseComboID + index;
			parent.getKeyCatalog().insertShareCombinationInfo(combinationid, secretid);
			String rcids[] = new String[minNumOfCards];
			String secretShares[] = new String[minNumOfCards];
			RecoveryCard rcinfos[] = new RecoveryCard[minNumOfCards];
			// Only two- and three-card minimums select an index table. The same row supplies the
			// card ids, the shares and the stored card indexes.
			if(minNumOfCards == 3) {	
				rcids = theCDBReader.getRecoveryCardIDsGivenCardIndexes(threeIndexesCombinations[index]);
				secretShares = theCDBReader.getSecretSharesForCombination(threeIndexesCombinations[index]);
				indexToUse = threeIndexesCombinations;
			}
			else if(minNumOfCards == 2) {
				rcids = theCDBReader.getRecoveryCardIDsGivenCardIndexes(twoIndexesCombinations[index]);
				secretShares = theCDBReader.getSecretSharesForCombination(twoIndexesCombinations[index]);
				indexToUse = twoIndexesCombinations;
			}
			//not sure we'll use this guy if no two or three-card system
			rcinfos = theCDBReader.getRecoveryCardInfoGivenIDAndIndexes(rcids, indexToUse[index]);
			for(int i = 0; i < minNumOfCards; i++) {
				parent.getKeyCatalog().insertRecoveryCardInfo(rcinfos[i].prepForInsert());
				parent.getKeyCatalog().insertSecretShareInfo(rcinfos[i].getID(), combinationid,
									     indexToUse[index][i], secretShares[i]);
			}
		}
		catch(Exception e) {
			if(e instanceof BrilevelException)
				throw (BrilevelException)e;
			throw new BrilevelException("secretshares", e);
		}
	}
	/**
	 * Returns C(max, min), the number of ways to pick min cards out of max, built from factorials
	 * in int arithmetic. For two of five: 5! = 120, 2! * 3! = 12, giving 10. Factorials above 12!
	 * overflow int, so the result is only exact for small card counts.
	 */
	protected int getNumberOfCombinations()
	throws BrilevelException {
		int theMin = theCDBReader.getMinTokenNumFromDB();
		int theMax = theCDBReader.getMaxTokenNumFromDB();
		int numerator = 1;
		int denominator = 1;
		for(int i = 1; i<=theMax; i++)
			numerator *= i;
		for(int i = 1; i <= theMin; i++)
			denominator *= i;
		for(int i = 1; i <= theMax - theMin; i++)
			denominator *= i;
		return(numerator/denominator);
	}
	public ConfigDBReader getReader() {
		return( theCDBReader );
	}
    /**
	 *Determine the quorum settings from the minimum and maximum number of tokens.
     */
     
    public int getQuorumSettings()
    throws BrilevelException {
    	// A minimum other than 2 or 3 yields 0, which equals QUORUM_ERROR. Maximums not listed map
    	// to the MANY constants.
    	int theMin = theCDBReader.getMinTokenNumFromDB();
    	int theMax = theCDBReader.getMaxTokenNumFromDB();
    	if(theMin == 2) {
    		if(theMax == 2) return(TWO_OF_TWO);
    		if(theMax == 3) return(TWO_OF_THREE);
    		if(theMax == 5) return(TWO_OF_FIVE);
    		return(TWO_OF_MANY);
    	}
		if(theMin == 3) {
			if(theMax == 3) return(THREE_OF_THREE);
	    	if(theMax == 5) return(THREE_OF_FIVE);
	    	return(THREE_OF_MANY);
		}
        return(0);
    }
    /**
     *Converts human-readable representation of quorum to a number
     */
    public static int getMinimumNumberOfTokens(int quorum) {
    	// Unknown quorum values give 0.
    	switch(quorum) {
    		case(TWO_OF_TWO):
    		case(TWO_OF_THREE):
    		case(TWO_OF_FIVE):
    		case(TWO_OF_MANY): return(2);
			
    		case(THREE_OF_THREE):
    		case(THREE_OF_FIVE):
    		case(THREE_OF_MANY): return(3);

			default:break;
    	}
    	return(0);
    }
    /**
     *Converts human-readable representation of quorum to a number.
     */
    public static int getMaximumNumberOfTokens(int quorum) {
    	switch(quorum) {
    		case(TWO_OF_TWO): return(2);

    		case(TWO_OF_THREE): 
    		case(THREE_OF_THREE): return(3);
			
    		case(TWO_OF_FIVE):
    		case(THREE_OF_FIVE): return(5);

			// MANY quorums report 5 as their maximum, the largest card count the combination
			// tables cover.
			case(TWO_OF_MANY):
    		case(THREE_OF_MANY): return(5);

			default:break;
    	}
    	return(0);
    }	
    /**
     *Appends a number--eg (123)-- if df name is already in database.
     *@return a possibly changed name
     */
    public static String prepDataFortName(String name, String dfid, ConfigDBCatalog cat) 
    throws BrilevelException {
	    //generate a brand-new name by incrementing counter if there is no name
	    if(name == null) name = new StringBuffer().append("DataFort ").append(dfi++).toString();
	    //doesn't need to be in for the outer loop
	    String dfname = new String(name);
	    // The catalog list is fetched once. Example: "Lab" taken by another DataFort tries "Lab
	    // (1)", then "Lab (2)", "Lab (3)" until one is free. A name held only by the same dfid
	    // counts as free, so reloading a DataFort keeps its name. A null name becomes "DataFort
	    // 0", "DataFort 1" and so on from the shared counter, which advances even when a suffix is
	    // then added.
	    DataFort[] dataforts = cat.getAllDataForts();
	    boolean uniqueName = false;
	    //suffix index is the number that gets put in parentheses
	    //after the name (i.e (1) in DataFort (1) ) if one is needed
	    int suffixIndex = 1;
	    //outer loop so that we can add suffixes and check if the
	    //parenthesized names are already in database
	    while(true) {
		uniqueName = true;
		//inner loop compares against each DataFort's name
		for(int i = dataforts.length - 1; i >= 0; i--) {
			//if the names match, and it isn't a name belonging to the
			//current machine, mark bad
			if(dfname.equals(dataforts[i].getName()) &&
						dfid.equals(dataforts[i].getID()) == false) {
				uniqueName = false;
				//time to add a suffix
				break;
			}
		}
		if(uniqueName) return(dfname);
		//check if it ends with a parenthesis
		if(dfname.endsWith(")")) {
			suffixIndex++;
			//we have to find the starting parenthesis
			int startOfParens = dfname.length() - 1;
			while((startOfParens >= 0) && (('(' != dfname.charAt(startOfParens)))) {
				startOfParens--;
			}
			//we exit this loop with startOfParens being a valid index
			//if a parenthesis was actually in string
			StringBuffer t = new StringBuffer(dfname.substring(0,startOfParens + 1));
			t.append(new StringBuffer().append(suffixIndex).append(")").toString());
			dfname = t.toString();
			
		}
		else {
			//first try at modifying name will follow path thru else cases
			dfname = new StringBuffer().append(dfname).append(new String(" (1)")).toString();
		}
	    }
    }
    public static void main(String[] args) {
    }

	
    /**
     * Looks up the property "crypto.16" followed by the card id. A missing or non-numeric value is
     * logged and 0 is returned, so 0 means unknown.
     */
    public int getCardIndex(String rcid) { 
	    String prefix = new String("crypto.16");
	    String val = theCDBReader.getCDBPropertyGivenName(new StringBuffer().append(prefix).append(rcid).toString());
	    try {
			return (Integer.parseInt(val));
        }
        catch (Exception e) {
	    parent.getAuditor().log(Level.WARNING, "", e);
        }
        return 0;
	}	

	/**
	 * Any reader failure, including no reader being present, yields 0.
	 */
	public int getMaximumNumberOfTokens() {
        try {
            return theCDBReader.getMaxTokenNumFromDB();
        }
        catch (Exception e) {
            return 0;
        }
	}

	/**
	 * Any reader failure yields 0.
	 */
	public int getMinimumNumberOfTokens() {
        try { 
            return theCDBReader.getMinTokenNumFromDB();
        }
        catch(Exception e) {
            return 0;
        }
	}

	public String getShareGivenProperty(String name) {
		return(theCDBReader.getCDBPropertyGivenName(name));
	}
   
    public boolean isKeyValid(String name) {
		String prefix = new String("crypto.16");
		
		String val = theCDBReader.getCDBPropertyGivenName(new StringBuffer().append(prefix).append(name).toString());
		
		// An empty property value counts as invalid.
		if(val.equals("")) {
			return false;
		}
        return true;
    }
	public void setCDBProgressListener(ConfigDBProgressListener listener) {
		theListener = listener;
	}
	public void addCDBProgressListenerToReader() {
		theCDBReader.addProgressListener(theListener);
	}
	
	//1-based card index combinations for two- and three-card quorums of up to five cards
    private int[][] twoIndexesCombinations =
	{
	    {1,2},
	    {1,3},
	    {2,3},
	    {1,4},
	    {2,4},
	    {3,4},
	    {1,5},
	    {2,5},
	    {3,5},
	    {4,5},
	};
    /**
     * Same ordering rule for triples: three of three uses row 0 only, three of four rows 0-3,
     * three of five all 10 rows. No row names a card above 5.
     */
    private int[][] threeIndexesCombinations = 
	{
	    {1,2,3},
	    {1,2,4},
	    {1,3,4},
	    {2,3,4},
	    {1,2,5},
	    {1,3,5},
	    {1,4,5},
	    {2,3,5},
	    {2,4,5},
	    {3,4,5}
	};

    //potential values to return
    public static final int QUORUM_ERROR = 0;

    public static final int TWO_OF_TWO = 1;
    public static final int TWO_OF_THREE = 2;
    public static final int THREE_OF_THREE = 3;
    public static final int TWO_OF_FIVE = 4;
    public static final int THREE_OF_FIVE = 5;
    public static final int TWO_OF_MANY = 6;
    public static final int THREE_OF_MANY = 7;

    static {
		//init to 0
		dfi = 0;
    }
}
