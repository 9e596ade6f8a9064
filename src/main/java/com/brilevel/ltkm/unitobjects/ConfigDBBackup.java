/*
 * Record for one saved copy of a configuration database. It holds the copy's id, the DataFort id,
 * a time, the copy location, the id of the database it came from, and three byte arrays: the
 * encrypted vault key, the vault r1r2 and the encrypted signing key. The constructor sets every
 * field, with no setters.
 */
package com.brilevel.ltkm.unitobjects;

public class ConfigDBBackup {

	public ConfigDBBackup( String configdbid,
						   String dfid,
			 			   long	  time,
			 			   String copylocation,
			 			   String origconfigdbid,
			 			   byte[] vaultkey,
			 			   byte[] vaultr1r2,
			 			   byte[] signingkey )
	{
		this.configdbid = configdbid;
		this.dfid = dfid;
		this.time = time;
		this.copylocation = copylocation;
		// The origconfigdbid argument is what getOriginalConfigDBID returns.
		this.originalconfigdbid = origconfigdbid;
		this.vaultkey = vaultkey;
		this.vaultr1r2 = vaultr1r2;
		this.signingkey = signingkey;
	}

	public String getID() { return this.configdbid; };
	public String getDataFortID() { return this.dfid; };
	public String getLocation() { return this.copylocation; };
	public long	   getTime() { return this.time; };
	public String getOriginalConfigDBID() { return this.originalconfigdbid; };
	/**
	 * The constructor takes vaultkey, vaultr1r2 and signingkey in that order, which differs from
	 * the getter order, so match arguments by name when building one.
	 */
	public byte[] getEncryptedSigningKey() { return this.signingkey; };
	public byte[] getEncryptedVaultKey() { return this.vaultkey; };
	public byte[] getVaultR1R2() { return this.vaultr1r2; };

	
	private String	configdbid;
	private String	dfid;
	private long	time;
	private String	copylocation;
	private String 	originalconfigdbid;
	private byte[]	vaultkey;
	private byte[]	vaultr1r2;
	private byte[]	signingkey;
}
