/*
 * Holds one iSCSI cryptainer record: an id, target name, LUN, display name, an optional cryptainer
 * key id, a status, a type code and a clear-text LBA range, all exposed through getters with no
 * setters. It also defines integer codes used to name these attributes in queries. Flags start at
 * 0 in both constructors, and nothing in the class changes them.
 */
package com.brilevel.ltkm.unitobjects;

@SuppressWarnings("serial")
public class ISCSICryptainer
{
	/**
	 * Leaves the cryptainer key id null, so getCryptainerKeyID returns null until a record is
	 * built with the nine-argument constructor.
	 */
	public ISCSICryptainer(String cryptainerid, String targetName, String lun, String name, int status, int type, long startclrtxtlba, long endclrtxtlba)
	{
		this.cryptainerid = cryptainerid;
		this.targetName = targetName;
		this.lun = lun;
		this.name = name;
		this.cryptainerkeyid = null;
		this.status = status;
		this.type = type;
		// The clear-text LBA bounds are stored exactly as passed, with no check that start is at
		// most end.
		this.startClrtxtLBA = startclrtxtlba;
		this.endClrtxtLBA = endclrtxtlba;
		this.flags = 0;
	}
	public ISCSICryptainer(String cryptainerid, String targetName, String lun, String name, String cryptainerkeyid, int status, int type, long startclrtxtlba, long endclrtxtlba)
	{
		this.cryptainerid = cryptainerid;
		this.targetName = targetName;
		this.lun = lun;
		this.name = name;
		this.cryptainerkeyid = cryptainerkeyid;
		this.status = status;
		this.type = type;
		this.startClrtxtLBA = startclrtxtlba;
		this.endClrtxtLBA = endclrtxtlba;
		this.flags = 0;
	}
	public String getID()
	{
		return cryptainerid;
	}
	public String getTargetName()
	{
		return targetName;
	}
	public String getName()
	{
		return name;
	}
	public String getLun()
	{
		return lun;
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

	public long getStartClrtxtLBA()
	{
		return startClrtxtLBA;
	}
	public long getEndClrtxtLBA()
	{
		return endClrtxtLBA;
	}

	/**
	 * These are the status values the class names, but the constructors accept any int without
	 * checking it against them.
	 */
	public static int STATUS_ACTIVE = 0;
	public static int STATUS_INACTIVE = 1;

	// For queries
	public static final int ATTRIB_TARGET_NAME = 300;
	/**
	 * The query codes count up from ATTRIB_TARGET_NAME, so ATTRIB_LUN is 301, the flags code is
	 * 302 and ATTRIB_ISCSI_DISK_CLRTXT_END_LBA is 306.
	 */
	public static final int ATTRIB_LUN = ATTRIB_TARGET_NAME + 1;
	public static final int ATTRIB_CRYPTAINER_FLAGS = ATTRIB_TARGET_NAME + 2;
	public static final int ATTRIB_CRYPTAINER_STATUS = ATTRIB_TARGET_NAME + 3;
	public static final int ATTRIB_CRYPTAINER_TYPE = ATTRIB_TARGET_NAME + 4;
	public static final int ATTRIB_ISCSI_DISK_CLRTXT_START_LBA = ATTRIB_TARGET_NAME + 5;
	public static final int ATTRIB_ISCSI_DISK_CLRTXT_END_LBA = ATTRIB_TARGET_NAME + 6;

	/**
	 * These low codes, 1 to 3, do not collide with the 300-range codes above, and PoolCryptainer
	 * defines the same three names with the same values.
	 */
	public static final int ATTRIB_CRYPTAINER_NAME = 1;
	public static final int ATTRIB_CRYPTAINER_CRYPTKEYID = 2;
	public static final int ATTRIB_CRYPTAINER_KEYVERSION = 3;

	// types for cryptainers
	public static final int ISCSI_CRYPT_TYPE_DISK = 20001;
	/**
	 * Tape type is one past disk, so 20002.
	 */
	public static final int ISCSI_CRYPT_TYPE_TAPE = ISCSI_CRYPT_TYPE_DISK + 1;

	private String cryptainerid;
	private String targetName;
	private String name;
	private String lun;
	private int status;
	private long startClrtxtLBA;
	private long endClrtxtLBA;
	private String cryptainerkeyid;
	private int flags;
	private int type;
}
