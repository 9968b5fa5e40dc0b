/*
 * Schema constants for the local table that holds copied call-log rows: column names, call-type
 * codes, and the create and drop statements that Database runs. ALL_FIELDS also serves as the
 * projection CallInfoHelper asks of the system call log, so its names must match both this table
 * and the provider's columns.
 */
package com.zaldanix.dejahelper.database;

public class CallInfo
{
	public static final String TABLE_NAME = "CallInfo";
	public static final String ID         = "_id";
	public static final String DURATION   = "duration";
	public static final String NUMBER     = "number";
	public static final String DATE       = "date";
	public static final String TYPE       = "type";
	
	/**
	 * These codes match the type values of Android's CallLog.Calls, which CallInfoHelper copies
	 * into the type column unchanged.
	 */
	public static final int INCOMING_TYPE          = 1;
	public static final int OUTGOING_TYPE          = 2;
	public static final int MISSED_TYPE            = 3;
	public static final int VOICEMAIL_TYPE         = 4;
	public static final int REJECTED_TYPE          = 5;
	public static final int BLOCKED_TYPE           = 6;
	public static final int ANSWERED_EXTERNALLY_TYPE = 7;
	
	/**
	 * Every non-key column has a default, so a column left out of the inserted values becomes 0 or
	 * empty text.
	 */
	public static final String CREATE_TABLE = 
			"CREATE TABLE " + TABLE_NAME + " (" +
					ID         + " INTEGER PRIMARY KEY," +
					DURATION   + " INTEGER DEFAULT 0," +
					NUMBER     + " TEXT DEFAULT ''," +
					DATE       + " INTEGER DEFAULT 0," +
					TYPE       + " INTEGER DEFAULT 0" +
					")";

	public static final String SQL_DELETE_ENTRIES =
			"DROP TABLE IF EXISTS " + TABLE_NAME;

	public static final String[] ALL_FIELDS = new String[] {
		ID,
		DURATION,
		NUMBER,
		DATE,
		TYPE
	};
}
