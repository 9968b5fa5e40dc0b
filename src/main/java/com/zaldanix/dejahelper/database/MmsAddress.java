/*
 * Schema constants for a table of MMS address rows: column names, the create and drop statements
 * that Database runs, and an ALL_FIELDS list of every column. Each non-key column defaults to 0 or
 * empty text when an insert omits it.
 */
package com.zaldanix.dejahelper.database;

public class MmsAddress
{
	public static final String TABLE_NAME = "MmsAddress";
	public static final String ID         = "_id";
	public static final String MSG_ID     = "msg_id";
	public static final String CONTACT_ID = "contact_id";
	public static final String ADDRESS    = "address";
	public static final String TYPE       = "type";
	public static final String CHARSET    = "charset";
	
	public static final String CREATE_TABLE = 
			"CREATE TABLE " + TABLE_NAME + " (" +
					ID         + " INTEGER PRIMARY KEY," +
					MSG_ID     + " INTEGER DEFAULT 0," +
					CONTACT_ID + " INTEGER DEFAULT 0," +
					ADDRESS    + " TEXT DEFAULT ''," +
					TYPE       + " INTEGER DEFAULT 0," +
					CHARSET    + " INTEGER DEFAULT 0" +
					")";

	/**
	 * IF EXISTS lets recreateDB run on a file where this table was never created.
	 */
	public static final String SQL_DELETE_ENTRIES =
			"DROP TABLE IF EXISTS " + TABLE_NAME;

	public static final String[] ALL_FIELDS = new String[] {
		ID,
		MSG_ID,
		CONTACT_ID,
		ADDRESS,
		TYPE,
		CHARSET
	};
}
