/*
 * Maps master key ids to raw key bytes. Inserting an id that is already present replaces its
 * bytes, and looking up an absent id returns null.
 */
package com.brilevel.ltkm.unitobjects;

import java.util.HashMap;

public class MasterKeysReturnObject
{
	public void insert(String mkid, byte[] masterkey)
	{
		theMap.put(mkid, masterkey);
	}
	public byte[] getKeyGivenMKID(String mkid)
	{
		return (byte[])theMap.get(mkid);
	}
	public void clear()
	{
		theMap.clear();
	}
	
	private HashMap theMap = new HashMap();
}
