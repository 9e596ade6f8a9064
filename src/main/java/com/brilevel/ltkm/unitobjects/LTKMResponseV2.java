/*
 * Collects a multi-key response as ten parallel lists. Every addKey overload appends exactly one
 * element to each list, so all the lists keep the same length and index i in every list describes
 * the same key. Each overload fills only the location fields it takes and appends null for the
 * rest. Getters read by index, and getNumberOfKeys reports the length of the key list.
 */
package com.brilevel.ltkm.unitobjects;

import java.util.ArrayList;

public class LTKMResponseV2
{
	public static int LTKMR_VERSION = 2;
	public int getVersion()
	{
		return version;
	}
	/**
	 * This count equals the size of every other list, because each add appends to all ten lists.
	 */
	public int getNumberOfKeys()
	{
		return theBrilevelKeys.size();
	}
	public String getMasterKeyID(int index)
	{
		// Like every indexed getter here, this throws IndexOutOfBoundsException for an index
		// outside 0 to getNumberOfKeys() minus 1.
		return (String)theMKIDs.get(index);
	}
	public String getCryptainerKeyID(int index)
	{
		return (String)theCKIDs.get(index);
	}
	public BrilevelKey getKey(int index)
	{
		return (BrilevelKey)theBrilevelKeys.get(index);
	}
	public String getHostWWN(int index)
	{
		return (String)theHostWWNs.get(index);
	}
	public String getPortWWN(int index)
	{
		return (String)thePortWWNs.get(index);
	}
	public String getLun(int index)
	{
		return (String)theLuns.get(index);
	}
	public String getISCSIName(int index)
	{
		return (String)theISCSINames.get(index);
	}
	public String getPoolLabel(int index)
	{
		return (String)thePoolLabels.get(index);
	}
	public String getMediaLabel(int index)
	{
		return (String)theMediaLabels.get(index);
	}
	public int getTapeType(int index)
	{
		// Entry i of theTypes is a three-element list only when the key was added by the
		// pool/media overload. For other entries it is null, so this and the next two getters
		// throw NullPointerException there. Position 0 holds the type, 1 the expiration time and 2
		// the purge time.
		return ((Integer)((ArrayList)theTypes.get(index)).get(0)).intValue();
	}
	public long getExpirationTime(int index)
	{
		return ((Long)((ArrayList)theTypes.get(index)).get(1)).longValue();
	}
	public long getPurgeTime(int index)
	{
		return ((Long)((ArrayList)theTypes.get(index)).get(2)).longValue();
	}
	/**
	 * Adds a key with ids only, so every location and type slot at this index is null.
	 */
	public void addKey(String mkid, String ckid, BrilevelKey key)
	{
		theMKIDs.add(mkid);
		theCKIDs.add(ckid);
		theBrilevelKeys.add(key);
		theHostWWNs.add(null);
		thePortWWNs.add(null);
		theLuns.add(null);
		theISCSINames.add(null);
		thePoolLabels.add(null);
		theMediaLabels.add(null);
		theTypes.add(null);
	}
	/**
	 * Fibre Channel form: host WWN, port WWN and LUN are filled in, and the iSCSI, pool and type
	 * slots are null.
	 */
	public void addKey(String mkid, String ckid, BrilevelKey key, String hostwwn, String portwwn, String lun)
	{
		theMKIDs.add(mkid);
		theCKIDs.add(ckid);
		theBrilevelKeys.add(key);
		theHostWWNs.add(hostwwn);
		thePortWWNs.add(portwwn);
		theLuns.add(lun);
		theISCSINames.add(null);
		thePoolLabels.add(null);
		theMediaLabels.add(null);
		theTypes.add(null);
	}
	/**
	 * iSCSI form: only the LUN and the iSCSI name are filled in. It is told apart from the WWN
	 * overloads by argument count.
	 */
	public void addKey(String mkid, String ckid, BrilevelKey key, String lun, String iscsiname)
	{
		theMKIDs.add(mkid);
		theCKIDs.add(ckid);
		theBrilevelKeys.add(key);
		theHostWWNs.add(null);
		thePortWWNs.add(null);
		theLuns.add(lun);
		theISCSINames.add(iscsiname);
		thePoolLabels.add(null);
		theMediaLabels.add(null);
		theTypes.add(null);
	}

	/**
	 * Fills only the port WWN. The host WWN and the LUN stay null.
	 */
	public void addKey(String mkid, String ckid, BrilevelKey key, String portwwn)
	{
		theMKIDs.add(mkid);
		theCKIDs.add(ckid);
		theBrilevelKeys.add(key);
		theHostWWNs.add(null);
		thePortWWNs.add(portwwn);
		theLuns.add(null);
		theISCSINames.add(null);
		thePoolLabels.add(null);
		theMediaLabels.add(null);
		theTypes.add(null);
	}
	public void addKey(String mkid, String ckid, BrilevelKey key, String poolLabel, String mediaLabel, int keytype, long expireTimestamp, long purgeTimestamp)
	{
		theMKIDs.add(mkid);
		theCKIDs.add(ckid);
		theBrilevelKeys.add(key);
		theHostWWNs.add(null);
		thePortWWNs.add(null);
		theLuns.add(null);
		theISCSINames.add(null);
		thePoolLabels.add(poolLabel);
		theMediaLabels.add(mediaLabel);
		// The positions written here, 0 for the type, 1 for expiration and 2 for purge, must match
		// the get(0), get(1) and get(2) reads above. For example, a keytype of 5 and times 100 and
		// 200 are stored as [5, 100, 200].
		ArrayList t = new ArrayList();
		t.add(0, new Integer(keytype));
		t.add(1, new Long(expireTimestamp));
		t.add(2, new Long(purgeTimestamp));
		theTypes.add(t);
	}
	
	/**
	 * Always 2, because nothing in the class assigns version after this.
	 */
	private int version = LTKMR_VERSION;
	private ArrayList theMKIDs = new ArrayList();
	private ArrayList theCKIDs = new ArrayList();
	private ArrayList theBrilevelKeys = new ArrayList();
	private ArrayList theHostWWNs = new ArrayList();
	private ArrayList thePortWWNs = new ArrayList();
	private ArrayList theLuns = new ArrayList();
	private ArrayList theISCSINames = new ArrayList();
	private ArrayList thePoolLabels = new ArrayList();
	private ArrayList theMediaLabels = new ArrayList();
	private ArrayList theTypes = new ArrayList();
}
