/*
 * Carries the result of a key query: a key, the cryptainer it belongs to under one of three kinds,
 * and the cryptainer and master key ids.
 */
package com.brilevel.ltkm.unitobjects;

public class KeyQueryReturnObject
{
	/**
	 * All six arguments are stored as passed, so a caller may pass null for the cryptainer kinds
	 * that do not apply, and the matching getters then return null.
	 */
	public KeyQueryReturnObject(BrilevelKey key, SANCryptainer sancryptainer, ISCSICryptainer iscsicryptainer, PoolCryptainer poolcryptainer, String ckid, String mkid)
	{
		this.theKey = key;
		this.theSANCryptainer = sancryptainer;
		this.theCKID = ckid;
		this.theMKID = mkid;
		this.theISCSICryptainer = iscsicryptainer;
		this.thePoolCryptainer = poolcryptainer;
	}
	public BrilevelKey getBrilevelKey()
	{
		return theKey;
	}
	public SANCryptainer getSANCryptainer()
	{
		return theSANCryptainer;
	}
	public ISCSICryptainer getISCSICryptainer()
	{
		return theISCSICryptainer;
	}
	public PoolCryptainer getPoolCryptainer()
	{
		return this.thePoolCryptainer;
	}
	
	public String getCKID()
	{
		return theCKID;
	}
	public String getMKID()
	{
		return theMKID;
	}
	private BrilevelKey theKey;
	private SANCryptainer theSANCryptainer;
	private String theCKID;
	private String theMKID;
	private ISCSICryptainer theISCSICryptainer;
	private PoolCryptainer thePoolCryptainer;
}
