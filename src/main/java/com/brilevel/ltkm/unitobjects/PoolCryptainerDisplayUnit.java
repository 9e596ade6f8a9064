/*
 * Bundles a pool cryptainer with its key mappings, its key and a key name, for display.
 */
package com.brilevel.ltkm.unitobjects;

public class PoolCryptainerDisplayUnit
{
	/**
	 * Unlike the iSCSI display unit, this constructor takes the key before the name, so callers
	 * must keep that order.
	 */
	public PoolCryptainerDisplayUnit(PoolCryptainer crypt, CryptainerToKeyMapping map, ConfigDBToCryptainerKeyMapping dbckmap, BrilevelKey key, String name)
	{
		this.map = map;
		this.poolcrypt = crypt;
		this.dbckmap = dbckmap;
		this.dcrkey = key;
		this.name = name;
	}
	public ConfigDBToCryptainerKeyMapping getDBMapping()
	{
		return dbckmap;
	}
	public CryptainerToKeyMapping getMapping()
	{
		return map;
	}
	public PoolCryptainer getPoolCryptainer()
	{
		return this.poolcrypt;
	}
	public BrilevelKey getKey()
	{
		return this.dcrkey;
	}
	public String getKeyName()
	{
		return name;
	}
	private CryptainerToKeyMapping map;
	private PoolCryptainer poolcrypt;
	private ConfigDBToCryptainerKeyMapping dbckmap;
	private BrilevelKey dcrkey;
	private String name;

}
