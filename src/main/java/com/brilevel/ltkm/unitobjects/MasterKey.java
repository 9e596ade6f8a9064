/*
 * Pairs a master key id with its key object.
 */
package com.brilevel.ltkm.unitobjects;

@SuppressWarnings("serial")
public class MasterKey
{
	public MasterKey(String mkid, BrilevelKey key)
	{
		this.mkid = mkid;
		this.key = key;
	}
	public String getID()
	{
		return mkid;
	}
	public BrilevelKey getKey()
	{
		return key;
	}
	private String mkid;
	private BrilevelKey key;

}
