/*
 * Links a cryptainer id to a cryptainer key id at a version. Unlike the master key id classes,
 * both ids are stored exactly as given, with no change of case.
 */
package com.brilevel.ltkm.unitobjects;

//-----------------------------------------------------------
// CryptainerToKeyMapping

public class CryptainerToKeyMapping {

	public CryptainerToKeyMapping( String cryptainerid, String ckid, long version ) {
		this.cryptainerid =  cryptainerid;
		this.ckid = ckid;
		this.version = version;
	}
	
	public String getCryptainerID() { return this.cryptainerid; }
	public String getCryptainerKeyID() { return this.ckid; }
	public long getVersion() { return this.version; }
	
	private String cryptainerid;
	private String ckid;
	private long version;
}
