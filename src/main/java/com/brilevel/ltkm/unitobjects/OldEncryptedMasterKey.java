/*
 * Describes a master key stored encrypted under another master key: the id of the encrypted key,
 * the id of the encrypting key, and the key object.
 */
package com.brilevel.ltkm.unitobjects;

@SuppressWarnings("serial")
public class OldEncryptedMasterKey
{
	/**
	 * Leaves all three fields null, so every getter returns null.
	 */
	public OldEncryptedMasterKey()
	{
	}
	public OldEncryptedMasterKey(String mkid, String emkid, BrilevelKey key)
	{
		this.mkid = mkid;
		this.emkid = emkid;
		this.key = key;
	}
	/**
	 * Returns mkid, the id of the key that is encrypted. The encrypting key's id is emkid.
	 */
	public String getEncryptedMasterKeyID()
	{
		return mkid;
	}
	public String getEncryptingMasterKeyID()
	{
		return emkid;
	}
	public BrilevelKey getKey()
	{
		return key;
	}
	private String mkid;
	private String emkid;
	private BrilevelKey key;

}
