/*
 * Bundles an iSCSI cryptainer with its key mappings, its key and a key name, so one object can
 * carry everything needed to display it.
 */
package com.brilevel.ltkm.unitobjects;

public class ISCSICryptainerDisplayUnit
{
	/**
	 * The key name is passed and stored separately from the key object, and every argument is kept
	 * as given, including null.
	 */
	public ISCSICryptainerDisplayUnit(ISCSICryptainer crypt, CryptainerToKeyMapping map, ConfigDBToCryptainerKeyMapping dbckmap, String name, BrilevelKey key)
	{
		this.map = map;
		this.iscsicrypt = crypt;
		this.dbckmap = dbckmap;
		this.name = name;
		this.key = key;
	}
	public ConfigDBToCryptainerKeyMapping getDBMapping()
	{
		return dbckmap;
	}
	public CryptainerToKeyMapping getMapping()
	{
		return map;
	}
	public ISCSICryptainer getISCSICryptainer()
	{
		return this.iscsicrypt;
	}
	public String getKeyName()
	{
		return name;
	}
	public BrilevelKey getKey()
	{
		return key;
	}
	private CryptainerToKeyMapping map;
	private ISCSICryptainer iscsicrypt;
	private ConfigDBToCryptainerKeyMapping dbckmap;
	private String name;
	private BrilevelKey key;

}
