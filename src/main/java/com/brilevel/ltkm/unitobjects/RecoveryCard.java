/*
 * Holds a recovery card's id, label, user name and comment.
 */
package com.brilevel.ltkm.unitobjects;

@SuppressWarnings("serial")
public class RecoveryCard
{
	public RecoveryCard(String rcid, String label, String username, String comment)
	{
		this.rcid = rcid;
		this.label = label;
		this.username = username;
		this.comment = comment;
	}
	public String getID()
	{
		return rcid;
	}
	public String getLabel()
	{
		return label;
	}
	public String getUserName()
	{
		return username;
	}
	public String getComment()
	{
		return comment;
	}
	/**
	 * Cuts the id in place to its first 34 characters and returns this, so the call can be chained
	 * into an insert. An id shorter than 34 characters throws StringIndexOutOfBoundsException.
	 * After the call, getID returns the shortened id.
	 */
	public RecoveryCard prepForInsert()
	{
		this.rcid = rcid.substring(0, 34);
		return this;
	}

	private String rcid;
	private String label;
	private String username;
	private String comment;
}
