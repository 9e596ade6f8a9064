/*
 * Groups a cryptainer, its cryptainer-to-key mapping, its configuration-database-to-key mapping
 * and a key name into one object, each returned as given through a getter. The constructor checks
 * none of them, so any may be null.
 */
package com.brilevel.ltkm.unitobjects;

public class CryptainerDisplayUnit {

	public CryptainerDisplayUnit(Cryptainer crypt, CryptainerToKeyMapping map, ConfigDBToCryptainerKeyMapping dbckmap, String name)
	{
		this.map = map;
		this.crypt = crypt;
		this.dbckmap = dbckmap;
		this.name = name;
	}

	public ConfigDBToCryptainerKeyMapping getDBMapping() { return this.dbckmap; };
	public CryptainerToKeyMapping getMapping() { return this.map; };
	public Cryptainer getCryptainer() { return this.crypt; };
	public String getKeyName() { return this.name; };

	private CryptainerToKeyMapping map;
	private Cryptainer crypt;
	private ConfigDBToCryptainerKeyMapping dbckmap;
	private String name;
}
