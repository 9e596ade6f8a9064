/*
 * Holds one cryptainer's id and name, real and virtual share and server names, two info strings,
 * flags and status. The two constructors differ only in whether a cryptainer key id is supplied.
 * The shorter one leaves it null, so callers of getCryptainerKeyID must handle null. There are no
 * setters.
 */
package com.brilevel.ltkm.unitobjects;

public class Cryptainer {

	/**
	 * Arguments are positional: realshare, realserver, virtualshare, virtualserver. Swapping two
	 * strings compiles silently and swaps the names returned by the getters.
	 */
	public Cryptainer( String id,
			String name,
			String realshare,
			String realserver,
			String virtualshare,
			String virtualserver,
			String cinfo,
			String sinfo,
			int flags,
			int status )
	{
		cryptainerid = id;
		cryptainerName = name;
		cryptainerInfo = cinfo;
		this.flags = flags;
		// Without a key id argument, the field is set to null explicitly.
		cryptainerkeyid = null;
		realshareName = realshare;
		realserverName = realserver;
		virtualserverName = virtualserver;
		virtualshareName = virtualshare;
		shareInfo = sinfo;
		this.status = status;
	}

	/**
	 * Same as the constructor above, except the cryptainer key id is stored as given.
	 */
	public Cryptainer( String id,
			           String name,
			           String realshare,
			           String realserver,
			           String virtualshare,
			           String virtualserver,
			           String cinfo,
			           String sinfo,
			           int flags,
			           String cryptainerkeyid,
			           int status )
	{
		cryptainerid = id;
		cryptainerName = name;
		cryptainerInfo = cinfo;
		this.flags = flags;
		this.cryptainerkeyid = cryptainerkeyid;
		realshareName = realshare;
		realserverName = realserver;
		virtualserverName = virtualserver;
		virtualshareName = virtualshare;
		shareInfo = sinfo;
		this.status = status;
	}

	public int getFlags()				{ return this.flags; };
	public String getID()				{ return this.cryptainerid; };
	public String getName()				{ return this.cryptainerName; };
	public String getInfo()				{ return this.cryptainerInfo; };
	public String getCryptainerKeyID() 	{ return this.cryptainerkeyid; };
	public String getRealShareName() 	{ return this.realshareName; };
	public String getVirtualShareName() { return this.virtualshareName; };
	public String getRealServerName() 	{ return this.realserverName; };
	public String getVirtualServerName() { return this.virtualserverName; };
	public String getShareInfo()		{ return this.shareInfo; };
	public int 	getStatus() 			{ return this.status; };

	/**
	 * Values expected from getStatus(): 0 for active, 1 for inactive.
	 */
	static public int STATUS_ACTIVE		= 0;
	static public int STATUS_INACTIVE	= 1;

	/**
	 * Numeric attribute codes, one per field, in two ranges: 100 to 107 for share, server, info,
	 * flags and status, and 1 to 3 below for name, key id and key version. No code in this class
	 * reads them.
	 */
	static public final int  ATTRIB_REAL_SHARE          = 100;
	static public final int  ATTRIB_REAL_SERVER         = 101;
	static public final int  ATTRIB_VIRTUAL_SHARE       = 102;
	static public final int  ATTRIB_VIRTUAL_SERVER      = 103;
	static public final int  ATTRIB_CRYPTAINER_INFO     = 104;
	static public final int  ATTRIB_SHARE_INFO          = 105;
	static public final int  ATTRIB_CRYPTAINER_FLAGS    = 106;
	static public final int  ATTRIB_CRYPTAINER_STATUS   = 107;

	static public final int  ATTRIB_CRYPTAINER_NAME       = 1;
	static public final int  ATTRIB_CRYPTAINER_CRYPTKEYID = 2;
	static public final int  ATTRIB_CRYPTAINER_KEYVERSION = 3;

	private String cryptainerid;
	private String cryptainerName;
	private String realshareName;
	private String virtualshareName;
	private String realserverName;
	private String virtualserverName;
	private String shareInfo;
	private String cryptainerInfo;
	private int flags;
	private int status;
	private String cryptainerkeyid;
	private CryptainerKey ck;
}
