package com.draredex.mimgulf;

import java.util.HashMap;

/**
 * One call log row as CallLogAdapter shows it; section is the day label the row is grouped under.
 */
public class CallItem {
	public String number;
	public String name;
	public HashMap extras;
	public String rowId;
	public String time;
	public String date;
	public String imageTag;
	public String callType;
	public String section;

	/**
	 * Each field is read from the row map by key, and a missing key leaves the field null. extras
	 * keeps the whole row.
	 */
	public CallItem(HashMap row, String section) {
		number = (String) row.get("number");
		name = (String) row.get("name");
		extras = row;
		rowId = (String) row.get("id");
		time = (String) row.get("time");
		date = (String) row.get("date");
		// imageTag comes from the "callnum" key, not from "number".
		imageTag = (String) row.get("callnum");
		callType = (String) row.get("calltype");
		this.section = section;
	}
}
