/*
 * Links a configuration database id to a cryptainer key id at a version, with a status code. The
 * status is meant to be STATUS_REAL or STATUS_TRANSLATED, but the constructor accepts any int.
 */
package com.brilevel.ltkm.unitobjects;

public class ConfigDBToCryptainerKeyMapping {
	
	public ConfigDBToCryptainerKeyMapping( String configdbid, String ckid, long version, int status ) {
		this.configdbid = configdbid;
		this.cryptainerkeyid = ckid;
		this.version = version;
		this.status = status;
	}
	
	public int getStatus() { return this.status; };
	public String getConfigDBID() { return this.configdbid; };
	public String getCryptainerKeyID() { return this.cryptainerkeyid; };
	public long getVersion() { return this.version; };
	
	/**
	 * Compare these against getStatus().
	 */
	static public int STATUS_REAL = 1;
	static public int STATUS_TRANSLATED = 2;
	
	private String configdbid;
	private String cryptainerkeyid;
	private long version;
	private int status;
}
