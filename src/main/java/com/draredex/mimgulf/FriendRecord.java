package com.draredex.mimgulf;

/**
 * Result of PbxHelper.findFriend: found is false when the friend table has no such extension.
 */
public class FriendRecord
{

	public boolean found;
	boolean flag;
	String name;
	String number;
	String approve;

	FriendRecord ( boolean found, boolean flag, String name, String number, String approve )
	{
		this.found = found;
		this.flag = flag;
		this.name = name;
		this.number = number;
		this.approve = approve;
	}

	/**
	 * Empty record: found is false and every string is null.
	 */
	FriendRecord ( )
	{
	}

}
