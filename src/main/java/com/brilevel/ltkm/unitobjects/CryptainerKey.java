/*
 * Final class that pairs a cryptainer key id with the id of the master key that encrypts it, and
 * with the BrilevelKey holding the key material.
 */
package com.brilevel.ltkm.unitobjects;

//-----------------------------------------------------------
// Cryptainer Key

public final class CryptainerKey {

	public CryptainerKey( String ckid, String mkid, BrilevelKey key ) {
		this.ckid = ckid;
		this.key = key;
		// The master key id is upper-cased to match ConfigDBToMasterKeyMapping, so the two ids
		// compare equal. A null mkid throws NullPointerException.
		this.mkid = mkid.toUpperCase();
	}
	
	public String getID() { return this.ckid; };
	public BrilevelKey getKey() { return this.key; };
	public String getEncryptingMasterKeyID() { return this.mkid; };
	
	/**
	 * Attribute codes for the purge timestamp and the name of a cryptainer key.
	 */
	static public final int  ATTRIB_CRYPTAINERKEY_PURGE_TIMESTAMP  = 910;
	static public final int  ATTRIB_CRYPTAINERKEY_NAME  = 911;
	
	private String ckid;
	private BrilevelKey key;
	private String mkid;
}
