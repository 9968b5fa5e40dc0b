/*
 * SQLiteOpenHelper for the local snapshot file, which holds five tables: Sms, Mms, MmsAddress,
 * Parts and CallInfo. onCreate builds them, and both a version change and an explicit recreateDB
 * drop all five and rebuild them empty. The insert and transaction methods share one writable
 * handle that verifyDB opens lazily and caches in m_db, so beginTransaction and commitTransaction
 * act on the same connection the inserts use. Each insert returns the new row id, or -1 when
 * SQLiteDatabase.insert fails.
 */
package com.zaldanix.dejahelper.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Database extends SQLiteOpenHelper
{
	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "dejahelper.db";

	private Context m_cContext            = null;
	/**
	 * Opened on first use by verifyDB and then reused by every insert and transaction call.
	 */
	private SQLiteDatabase m_db           = null;

	public Database(Context context)
	{
		// SQLiteOpenHelper calls onUpgrade only when a stored file has a lower version than
		// DATABASE_VERSION.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

		m_cContext = context;
	}
	
	/**
	 * Runs the first time the file is opened and again from recreateDB after the drops, so both
	 * paths build the schema from the same statements.
	 */
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE Sms (_id INTEGER PRIMARY KEY,type INTEGER DEFAULT 0,thread_id INTEGER DEFAULT 0,address TEXT DEFAULT '',date INTEGER DEFAULT 0,date_sent INTEGER DEFAULT 0,read INTEGER DEFAULT 0,seen INTEGER DEFAULT 0,status INTEGER DEFAULT 0,subject TEXT DEFAULT '',body TEXT DEFAULT '',person INTEGER DEFAULT 0,protocol INTEGER DEFAULT 0,reply_path_present INTEGER DEFAULT 0,service_center TEXT DEFAULT '',locked INTEGER DEFAULT 0,error_code INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE Mms (_id INTEGER PRIMARY KEY,ct_cls INTEGER DEFAULT 0,ct_l TEXT DEFAULT '',ct_t TEXT DEFAULT '',creator TEXT DEFAULT '',date INTEGER DEFAULT 0,date_sent INTEGER DEFAULT 0,d_rpt INTEGER DEFAULT 0,d_tm INTEGER DEFAULT 0,exp INTEGER DEFAULT 0,locked INTEGER DEFAULT 0,msg_box INTEGER DEFAULT 0,m_cls TEXT DEFAULT '',m_id TEXT DEFAULT '',m_size INTEGER DEFAULT 0,m_type INTEGER DEFAULT 0,v INTEGER DEFAULT 0,pri INTEGER DEFAULT 0,read INTEGER DEFAULT 0,rr INTEGER DEFAULT 0,read_status INTEGER DEFAULT 0,rpt_a INTEGER DEFAULT 0,resp_st INTEGER DEFAULT 0,resp_txt TEXT DEFAULT '',retr_st INTEGER DEFAULT 0,retr_txt TEXT DEFAULT '',retr_txt_cs INTEGER DEFAULT 0,seen INTEGER DEFAULT 0,st INTEGER DEFAULT 0,sub TEXT DEFAULT '',sub_cs INTEGER DEFAULT 0,text_only INTEGER DEFAULT 0,thread_id INTEGER DEFAULT 0,tr_id TEXT DEFAULT '')");
		db.execSQL(MmsAddress.CREATE_TABLE);
		db.execSQL("CREATE TABLE Parts (_id INTEGER PRIMARY KEY,mid INTEGER DEFAULT 0,seq INTEGER DEFAULT 0,ct TEXT DEFAULT '',name TEXT DEFAULT '',chset TEXT DEFAULT '',fn TEXT DEFAULT '',cd TEXT DEFAULT '',cid INTEGER DEFAULT 0,cl INTEGER DEFAULT 0,ctt_s INTEGER DEFAULT 0,ctt_t TEXT DEFAULT '',_data INTEGER DEFAULT 0,text TEXT DEFAULT '')");
		db.execSQL(CallInfo.CREATE_TABLE);
	}

	/**
	 * Any version change discards all stored rows instead of migrating them.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		recreateDB(db);
	}
	
	/**
	 * CallInfoHelper.sync calls this before copying, so each sync starts from empty tables,
	 * including the message tables as well as CallInfo.
	 */
	public void recreateDB()
	{
		recreateDB(this.getWritableDatabase());
	}
	
	/**
	 * The drops must cover every table onCreate creates; its CREATE TABLE statements have no IF
	 * NOT EXISTS, so a surviving table would make onCreate throw.
	 */
	private void recreateDB(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS Sms");
		db.execSQL("DROP TABLE IF EXISTS Mms");
		db.execSQL(MmsAddress.SQL_DELETE_ENTRIES);
		db.execSQL("DROP TABLE IF EXISTS Parts");
		db.execSQL(CallInfo.SQL_DELETE_ENTRIES);
		
		onCreate(db);
	}

	private void verifyDB()
	{
		if(m_db == null) m_db = this.getWritableDatabase();
	}

	/**
	 * SQLiteDatabase.insert reports a failure by returning -1, not by throwing, so callers must
	 * check the result to notice a lost row.
	 */
	public long addSms(ContentValues values)
	{
		verifyDB();
		return(m_db.insert("Sms", null, values));
	}
	
	public long addMms(ContentValues values)
	{
		verifyDB();
		return(m_db.insert("Mms", null, values));
	}
	
	public long addMmsAddress(ContentValues values)
	{
		verifyDB();
		return(m_db.insert(MmsAddress.TABLE_NAME, null, values));
	}
	
	public long addMmsPart(ContentValues values)
	{
		verifyDB();
		return(m_db.insert("Parts", null, values));
	}
	
	public long addCallInfo(ContentValues values)
	{
		verifyDB();
		return(m_db.insert(CallInfo.TABLE_NAME, null, values));
	}

	public void beginTransaction()
	{
		verifyDB();
		
		m_db.beginTransaction();
	}

	/**
	 * Marking the transaction successful before ending it is what makes endTransaction commit
	 * rather than roll back. It must follow beginTransaction on the same cached handle.
	 */
	public void commitTransaction()
	{
		verifyDB();
		m_db.setTransactionSuccessful();
		m_db.endTransaction();
	}
	
	private Context getContext()
	{
		return(m_cContext);
	}
}
