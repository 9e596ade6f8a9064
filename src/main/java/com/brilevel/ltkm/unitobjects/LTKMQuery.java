/*
 * Describes a key request: a version, a list of master key ids, and either a cryptainer key id or
 * a set of location filters with an optional time window. Any filter not given stays null, and the
 * timestamps stay at NOT_SPECIFIED.
 */
package com.brilevel.ltkm.unitobjects;

public class LTKMQuery
{
	/**
	 * This constructor selects by cryptainer key id, leaving every location filter null and both
	 * timestamps at NOT_SPECIFIED, which is -1.
	 */
	public LTKMQuery(int version, String[] mkids, String ckid)
	{
		this.version = version;
		this.mkids = mkids;
		this.ckid = ckid;
		hostwwn = null;
		portwwn = null;
		lun = null;
		startTimestamp = NOT_SPECIFIED;
		endTimestamp = NOT_SPECIFIED;
		iscsiName = null;
		poolLabel = null;
		mediaLabel = null;
	}

	/**
	 * This constructor takes no cryptainer key id, so ckid keeps its field initializer value of
	 * null.
	 */
	public LTKMQuery(int version, String[] mkids, String hostwwn, String portwwn, String lun, long startTimestamp, long endTimestamp, String iscsiname,
			String poolLabel, String mediaLabel)
	{
		this.version = version;
		this.mkids = mkids;
		this.hostwwn = hostwwn;
		this.portwwn = portwwn;
		this.lun = lun;
		this.startTimestamp = startTimestamp;
		this.endTimestamp = endTimestamp;
		this.iscsiName = iscsiname;
		this.poolLabel = poolLabel;
		this.mediaLabel = mediaLabel;
	}

	public int getVersion()
	{
		return version;
	}

	/**
	 * Returns the array reference stored by the constructor, so changes made through it show up in
	 * this query.
	 */
	public String[] getMasterKeyIDList()
	{
		return mkids;
	}

	public String getCryptainerKeyID()
	{
		return ckid;
	}

	public String getHostWWN()
	{
		return hostwwn;
	}

	public String getPortWWN()
	{
		return portwwn;
	}

	public String getLun()
	{
		return lun;
	}

	public long getStartTimestamp()
	{
		return startTimestamp;
	}

	public long getEndTimestamp()
	{
		return endTimestamp;
	}

	public String getISCSIName()
	{
		return iscsiName;
	}
	
	public String getPoolLabel()
	{
		return poolLabel;
	}

	public String getMediaLabel()
	{
		return mediaLabel;
	}

	private String[] mkids = null;
	private String ckid = null;
	private String hostwwn = null;
	private String portwwn = null;
	private String lun = null;
	private String iscsiName = null;
	private String poolLabel = null;
	private String mediaLabel = null;
	/**
	 * A timestamp of -1 means that end of the time window was not given.
	 */
	private long startTimestamp = NOT_SPECIFIED;
	private long endTimestamp = NOT_SPECIFIED;
	private int version;
	/**
	 * These are the version codes a caller passes as the first constructor argument.
	 */
	public static int LTKMQ_VER1 = 1;
	public static int LTKMQ_VER2 = 2;
	public static int NOT_SPECIFIED = -1;

}
