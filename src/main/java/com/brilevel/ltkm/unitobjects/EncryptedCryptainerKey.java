/*
 * Pairs a cryptainer key id and a master key id with a BrilevelKey. Unlike CryptainerKey, it
 * stores the master key id without upper-casing it and accepts null.
 */
package com.brilevel.ltkm.unitobjects;

public class EncryptedCryptainerKey {
	
	public EncryptedCryptainerKey( String ckid, String mkid, BrilevelKey key ) {
		this.ckid = ckid;
		this.mkid = mkid;
		this.key = key;
	}
	
	public String getCryptainerKeyID() { return this.ckid; };
	public String getMasterKeyID() { return this.mkid; };
	public BrilevelKey getKey() { return this.key; }
	
	private String ckid;
	private String mkid;
	private BrilevelKey key;
}
