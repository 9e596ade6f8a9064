/*
 * Links a configuration database id to a master key id at a given version.
 */
package com.brilevel.ltkm.unitobjects;

//-----------------------------------------------------------
// ConfigDBToMasterKeyMapping

public class ConfigDBToMasterKeyMapping {
	
	public ConfigDBToMasterKeyMapping( String configdbid, String mkid, long version ) {
		this.configdbid = configdbid;
		// The id is upper-cased, as CryptainerKey also does, so master key ids compare equal
		// regardless of input case. A null mkid throws NullPointerException.
		this.masterkeyid = mkid.toUpperCase();
		this.version = version;
	}
	
	public String getConfigDBID() { return this.configdbid; }
	public String getMasterKeyID() { return this.masterkeyid; }
	public long getVersion() { return this.version; }
	
	private String configdbid;
	private String masterkeyid;
	private long version;
}
