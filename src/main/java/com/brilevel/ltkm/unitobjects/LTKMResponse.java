/*
 * Holds one key response: a version, the master and cryptainer key ids, and the key bytes.
 */
package com.brilevel.ltkm.unitobjects;

public class LTKMResponse
{
	public LTKMResponse(int version, String mkid, String ckid, byte[] key)
	{
		this.version = version;
		this.mkid = mkid;
		this.ckid = ckid;
		this.key = key;
	}
	public int getVersion()
	{
		return version;
	}
	public String getMasterKeyID()
	{
		return mkid;
	}
	public String getCryptainerKeyID()
	{
		return ckid;
	}
	/**
	 * Returns the stored byte array itself, not a copy.
	 */
	public byte[] getKey()
	{
		return key;
	}
	private int version;
	private String mkid;
	private String ckid;
	private byte[] key;
}
