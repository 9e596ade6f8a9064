/*
 * Holds one pool or media cryptainer record: an id, pool and media labels, a pool name, an
 * optional cryptainer key id, a status, a type code, and expiration and purge timestamps, plus
 * integer codes that name these attributes in queries. Flags start at 0 in both constructors, and
 * nothing in the class changes them.
 */
package com.brilevel.ltkm.unitobjects;

public class PoolCryptainer
{
	/**
	 * Leaves the cryptainer key id null. Use the nine-argument constructor to supply one.
	 */
	public PoolCryptainer(String cryptainerid, String poollabel, String medialabel, String name, int status, int type, long exptimestamp,
			long purgetimestamp)
	{
		this.cryptainerid = cryptainerid;
		this.poolLabel = poollabel;
		this.mediaLabel = medialabel;
		this.poolName = name;
		this.cryptainerkeyid = null;
		this.status = status;
		this.type = type;
		this.flags = 0;
		// The timestamps are stored as passed, with no check on their order or range.
		this.expTimeStamp = exptimestamp;
		this.purgeTimeStamp = purgetimestamp;
	}

	public PoolCryptainer(String cryptainerid, String poollabel, String medialabel, String name, String cryptainerkeyid, int status,
			int type, long exptimestamp, long purgetimestamp)
	{
		this.cryptainerid = cryptainerid;
		this.poolLabel = poollabel;
		this.mediaLabel = medialabel;
		this.poolName = name;
		this.cryptainerkeyid = cryptainerkeyid;
		this.status = status;
		this.type = type;
		this.flags = 0;
		this.expTimeStamp = exptimestamp;
		this.purgeTimeStamp = purgetimestamp;
	}

	public String getID()
	{
		return cryptainerid;
	}

	public String getPoolLabel()
	{
		return poolLabel;
	}

	public String getPoolName()
	{
		return poolName;
	}

	public String getMediaLabel()
	{
		return mediaLabel;
	}

	public long getExpirationTimestamp()
	{
		return expTimeStamp;
	}

	public long getPurgeTimeStamp()
	{
		return purgeTimeStamp;
	}

	public int getStatus()
	{
		return status;
	}
	public String getCryptainerKeyID()
	{
		return cryptainerkeyid;
	}
	public int getType()
	{
		return type;
	}
	public int getFlags()
	{
		return flags;
	}

	/**
	 * These are the status values the class names, but the constructors accept any int without
	 * checking it.
	 */
	public static int STATUS_ACTIVE = 0;
	public static int STATUS_INACTIVE = 1;

	// For queries
	public static final int ATTRIB_POOL_LABEL = 400;
	public static final int ATTRIB_MEDIA_LABEL = 401;
	public static final int ATTRIB_POOL_NAME = 402;
	public static final int ATTRIB_CRYPTAINER_FLAGS = 403;
	public static final int ATTRIB_CRYPTAINER_STATUS = 404;
	public static final int ATTRIB_KEY_EXPIRATION_DATE = 405;
	public static final int ATTRIB_KEY_PURGE_DATE = 406;
	public static final int ATTRIB_CRYPTAINER_TYPE = 407;

	/**
	 * These share the values 1 to 3 and the names of the matching codes in ISCSICryptainer.
	 */
	public static final int ATTRIB_CRYPTAINER_NAME = 1;
	public static final int ATTRIB_CRYPTAINER_CRYPTKEYID = 2;
	public static final int ATTRIB_CRYPTAINER_KEYVERSION = 3;

	/**
	 * These type codes are distinct from the iSCSI types, which are 20001 and 20002.
	 */
	public static final int POOL_CRYPT_TYPE_POOL = 40001;
	public static final int POOL_CRYPT_TYPE_MEDIA = 40002;

	private String cryptainerid;
	private String poolLabel;
	private String mediaLabel;
	private String poolName;
	private String cryptainerkeyid;
	private int flags;
	private int type;
	private int status;
	private long expTimeStamp;
	private long purgeTimeStamp;
}
