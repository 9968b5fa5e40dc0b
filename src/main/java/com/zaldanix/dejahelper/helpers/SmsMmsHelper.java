/*
 * Copies the device's SMS and MMS provider rows into the app's own Database, either all of them or
 * only those dated at or after a given millisecond timestamp. sync resets the counters and the
 * cancel flag and calls recreateDB. It then counts the matching rows to size the progress reports,
 * and copies SMS rows before MMS rows. Each MMS row pulls in its address rows, and its first
 * address row pulls in the message's parts. Every row is copied column by column into
 * ContentValues keyed by the provider's column names. The progress counters, listener and cancel
 * flag are static and shared by all calls, and hasChanged only tests whether any matching row
 * exists.
 */
package com.zaldanix.dejahelper.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;

import com.zaldanix.dejahelper.database.Database;
import com.zaldanix.dejahelper.database.Mms;
import com.zaldanix.dejahelper.database.MmsAddress;
import com.zaldanix.dejahelper.database.Sms;

import java.util.HashMap;

public class SmsMmsHelper 
{
	private static final String TAG            = "SmsMmsHelper";
	private static final String MMS_PART_URI   = "content://mms/part/";
	/**
	 * Columns of the MMS part table, in the order Database.onCreate creates its Parts table.
	 */
	private static final String[] MMS_PART_FIELDS = new String[] {
		"_id", "mid", "seq", "ct", "name", "chset", "fn", "cd", "cid", "cl", "ctt_s", "ctt_t", "_data", "text"
	};
	/**
	 * Sum of the SMS and MMS counts taken at the start of sync; it is the denominator passed to
	 * onProgress.
	 */
	private static int m_iTotalRecords         = 0;
	/**
	 * Rows handled so far in the current sync; syncSms and syncMms each raise their own counter,
	 * and the sum of the two is the numerator for onProgress.
	 */
	private static int m_iOnSMS                = 0;
	private static int m_iOnMMS                = 0;
	/**
	 * Called synchronously from inside sync, on whatever thread runs it, once per SMS or MMS row
	 * and once at the end; null turns reporting off.
	 */
	public  static SmsMmsProgressListener m_listener = null;
	
	/**
	 * Read by every copy loop before each row; volatile so that a cancel() from another thread is
	 * seen by the running loop.
	 */
	private static volatile boolean Canceling = false;
	
	public interface SmsMmsProgressListener 
	{
		/**
		 * iOn counts SMS and MMS rows handled so far, and iOfTotal is the count taken before
		 * copying; e.g. with 3 SMS and 2 MMS, the first MMS row reports 4 of 5.
		 */
		void onProgress(int iOn, int iOfTotal);
		/**
		 * Sent once per sync after success, failure or cancel, but not when sync returns early on
		 * an old OS version.
		 */
		void onComplete();
	}
	
	/**
	 * A value of 0 or less for lLastChanged copies all rows, and a positive one copies only rows
	 * dated at or after it. Returns true when at least one of the two copies ran through without
	 * an exception and no cancel was requested. With no messages at all, both copies still return
	 * true.
	 */
	public static boolean sync(Context context, long lLastChanged)
	{
		// Telephony.Sms and Telephony.Mms, used below, exist only from KitKat on.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{
			Log.d(TAG, "sync() failed, OS version too low");
			return false;
		}
		
		boolean bResult = false;
		// Reset here so that a cancel from an earlier run does not stop this one, and progress
		// restarts at zero.
		Canceling = false;
		m_iOnSMS = 0;
		m_iOnMMS = 0;
		
		try
		{
			Log.d(TAG, "sync() START");
			
			Database database = new Database(context);
			// Runs before counting and copying, so every row below is added to the database as it
			// stands after this call.
			database.recreateDB();
			
			m_iTotalRecords = getSmsCount(context, lLastChanged) + getMmsCount(context, lLastChanged);
			boolean bSMS = false;
			// Canceling is checked again between the two copies, so a cancel during the SMS copy
			// skips the MMS copy entirely.
			if (Canceling == false) bSMS = syncSms(context, database, lLastChanged);
			boolean bMMS = false;
			if (Canceling == false) bMMS = syncMms(context, database, lLastChanged);
				
			database.close();
				
			if (bSMS || bMMS) bResult = true;
			// A cancel overrides success, even when both copies returned true after stopping
			// early.
			if (Canceling) bResult = false;
		}
		catch(Exception ex)
		{
			Log.e(TAG, "sync()", ex);
		}
		
		if (m_listener != null) m_listener.onComplete();
		Log.d(TAG, "sync() END (" + bResult + ")");
		return bResult;
	}	
	
	private static int getSmsCount(Context context, long lLastChanged)
	{
		int iCount = 0;
		
		Cursor cursor = null;
		try
		{
			// count(*) asks the provider for one row holding the number of matches rather than for
			// the rows themselves.
			String[] projection = new String[] {"count(*)"};
			// Rows with a null or empty address are left out here, and by the same filter in
			// syncSms and hasChanged.
			String whereClause = "address NOT NULL AND length(address)>0";
			String[] whereArgs = null;
			
			if (lLastChanged > 0)
			{
				whereArgs = new String[1];
				whereArgs[0] = Long.toString(lLastChanged);
				whereClause = "address NOT NULL AND length(address)>0 AND date>=?";
			}

			cursor = context.getContentResolver().query(Telephony.Sms.CONTENT_URI, projection, whereClause, whereArgs, null);
			if (cursor != null)
			{
				if (cursor.moveToFirst() == true)
					iCount = (int)cursor.getLong(0);
			}
		}
		catch(Exception ex)
		{
			Log.e(TAG, "getSmsCount()", ex);
		}
		finally
		{
			if (cursor != null) cursor.close();
		}
	
		Log.d(TAG, "getSmsCount() returning " + iCount);
		return iCount;
	}
	
	private static int getMmsCount(Context context, long lLastChanged)
	{
		int iCount = 0;
		
		Cursor cursor = null;
		try
		{
			String whereClause = null;
			String[] whereArgs = null;
			
			if (lLastChanged > 0)
			{
				whereArgs = new String[1];
				// MMS dates are in seconds, lLastChanged in milliseconds.
				whereArgs[0] = Long.toString(lLastChanged / 1000);
				whereClause = "date>=?";
			}

			// Unlike getSmsCount, this fetches all MMS columns and counts the rows on the client.
			cursor = context.getContentResolver().query(Telephony.Mms.CONTENT_URI, Mms.ALL_FIELDS, whereClause, whereArgs, null);
			if (cursor != null)
			{
				// If moveToFirst fails the cursor has no rows, so iCount stays 0.
				if (cursor.moveToFirst() == true)
					iCount = cursor.getCount();
			}
		}
		catch(Exception ex)
		{
			Log.e(TAG, "getMmsCount()", ex);
		}
		finally
		{
			if (cursor != null) cursor.close();
		}
	
		Log.d(TAG, "getMmsCount() returning " + iCount);
		return iCount;
	}	

	private static boolean syncSms(Context context, Database database, long lLastChanged)
	{
		// Maps a column name to its index; it is filled on the first row and reused for later
		// rows, so getColumnIndex runs once per column.
		HashMap<String,Integer> htColumnIndexes = new HashMap<String,Integer>();
		
		boolean result = false;
		Cursor smsCursor = null;
		try
		{
			Log.d(TAG, "syncSMS(" + lLastChanged + ") START");
	
			String whereClause = "address NOT NULL AND length(address)>0";
			String[] whereArgs = null;
			
			if (lLastChanged > 0)
			{
				whereArgs = new String[1];
				whereArgs[0] = Long.toString(lLastChanged);
				whereClause = "address NOT NULL AND length(address)>0 AND date>=?";
			}
			
			smsCursor = context.getContentResolver().query(Telephony.Sms.CONTENT_URI, Sms.ALL_FIELDS, whereClause, whereArgs, null);
			if (smsCursor != null)
			{
				boolean bMoved = smsCursor.moveToFirst();
				// Since the flag is checked before each row, a cancel takes effect after the row
				// in progress has been added.
				while(bMoved == true && Canceling == false)
				{
					m_iOnSMS++;
					if (m_listener != null) m_listener.onProgress(m_iOnSMS + m_iOnMMS, m_iTotalRecords);
					
					ContentValues cv = new ContentValues();
					for (int i=0; i<Sms.ALL_FIELDS.length; i++)
					{
						// Columns are walked by position up to the length of Sms.ALL_FIELDS, the
						// projection given to the query. The name at each position becomes the
						// ContentValues key, and the value is read back through the cached index
						// for that name.
						String sName = smsCursor.getColumnName(i);
						
						int iColumnIndex = -1; 
						if (htColumnIndexes.containsKey(sName) == false)
						{
							iColumnIndex = smsCursor.getColumnIndex(sName);
							htColumnIndexes.put(sName, iColumnIndex);
						}
						else
							iColumnIndex = htColumnIndexes.get(sName);
						
						// The value's storage type in this row picks the getter, so each column
						// keeps its own type, and a null becomes an explicit null entry rather
						// than a missing key.
						int iType = smsCursor.getType(i);
						switch(iType)
						{
						case Cursor.FIELD_TYPE_NULL:    cv.putNull(sName);                               break;
						case Cursor.FIELD_TYPE_INTEGER: cv.put(sName, smsCursor.getLong(iColumnIndex));  break;
						case Cursor.FIELD_TYPE_FLOAT:   cv.put(sName, smsCursor.getFloat(iColumnIndex)); break;
						case Cursor.FIELD_TYPE_STRING:	cv.put(sName, smsCursor.getString(iColumnIndex)); break;
						case Cursor.FIELD_TYPE_BLOB:
							cv.put(sName, smsCursor.getBlob(iColumnIndex));
							break;
						}
					}
					
					Log.d(TAG, "addSms()");
					
					// Each SMS row is added on its own; unlike the MMS path, no transaction is
					// opened here.
					database.addSms(cv);
					bMoved = smsCursor.moveToNext();
				}
			}
			
			// Also reached when the cursor is null or empty or a cancel stopped the loop, so true
			// means no exception was caught, not that rows were copied.
			result = true;
			Log.d(TAG, "syncSMS() END");
		}
		catch(Exception ex)
		{
			Log.e(TAG, "syncSMS() failed", ex);
		}
		finally
		{
			if (smsCursor != null) smsCursor.close();
		}
		
		return result;
	}	
	
	private static boolean syncMms(Context context, Database database, long lLastChanged)
	{
		HashMap<String,Integer> htColumnIndexes = new HashMap<String,Integer>();
		
		boolean result = false;
		Cursor mmsCursor = null;
		try
		{
			Log.d(TAG, "syncMms(" + lLastChanged + ") START");
			
			String whereClause = null;
			String[] whereArgs = null;
			
			if (lLastChanged > 0)
			{
				whereArgs = new String[1];
				// MMS dates are in seconds, lLastChanged in milliseconds.
				whereArgs[0] = Long.toString(lLastChanged / 1000);
				whereClause = "date>=?";
			}
			
			mmsCursor = context.getContentResolver().query(Telephony.Mms.CONTENT_URI, Mms.ALL_FIELDS, whereClause, whereArgs, null);
			if (mmsCursor != null)
			{
				boolean bMoved = mmsCursor.moveToFirst();
				int iAddedCount = 0;
				// Tracks whether a transaction is open, so that one begins before the first row of
				// each group of 100 and is committed after that group's last row.
				boolean bDidBegin = false;
				while(bMoved == true && Canceling == false)
				{
					m_iOnMMS++;
					if (m_listener != null) m_listener.onProgress(m_iOnSMS + m_iOnMMS, m_iTotalRecords);
					
					ContentValues cv = new ContentValues();
					for (int i=0; i<Mms.ALL_FIELDS.length; i++)
					{
						String sName = mmsCursor.getColumnName(i);
						
						int iColumnIndex = -1; 
						if (htColumnIndexes.containsKey(sName) == false)
						{
							iColumnIndex = mmsCursor.getColumnIndex(sName);
							htColumnIndexes.put(sName, iColumnIndex);
						}
						else
							iColumnIndex = htColumnIndexes.get(sName);
						
						int iType = mmsCursor.getType(i);
						switch(iType)
						{
						case Cursor.FIELD_TYPE_NULL:    cv.putNull(sName);                               break;
						case Cursor.FIELD_TYPE_INTEGER: cv.put(sName, mmsCursor.getLong(iColumnIndex));  break;
						case Cursor.FIELD_TYPE_FLOAT:   cv.put(sName, mmsCursor.getFloat(iColumnIndex)); break;
						case Cursor.FIELD_TYPE_STRING:	cv.put(sName, mmsCursor.getString(iColumnIndex)); break;
						case Cursor.FIELD_TYPE_BLOB:
							cv.put(sName, mmsCursor.getBlob(iColumnIndex));
							break;
						}
					}
					
					if (bDidBegin == false)
					{
						database.beginTransaction();
						bDidBegin = true;
					}
					
					// The message's address rows, and through them its parts, are copied before
					// the message row itself, while this group's transaction is open.
					addMmsAddress(context, database, cv.getAsLong(Telephony.Mms._ID));
					
					Log.d(TAG, "addMms()");
					
					database.addMms(cv);
					bMoved = mmsCursor.moveToNext();
					
					iAddedCount++;
					// e.g. 250 MMS rows are committed after rows 100 and 200, and the remaining 50
					// are left to the commit after the loop.
					if (iAddedCount >= 100)
					{
						iAddedCount = 0;
						database.commitTransaction();
						bDidBegin = false;
					}
				}
				// The last group, of fewer than 100 rows, is committed here.
				if (bDidBegin) database.commitTransaction();
			}
			
			result = true;
			Log.d(TAG, "syncMms() END");
		}
		catch(Exception ex)
		{
			Log.e(TAG, "syncMms() failed", ex);
		}
		finally
		{
			if (mmsCursor != null) mmsCursor.close();
		}
		
		return result;
	}
	
	/**
	 * Copies the address rows of one MMS message, selected both by the message's addr URI and by
	 * msg_id, and commits them in groups of 100 as syncMms does. Returns false only if an
	 * exception was caught.
	 */
	private static boolean addMmsAddress(Context context, Database db, long lMsgId)
	{
		boolean result = false;
		
		HashMap<String,Integer> htColumnIndexes = new HashMap<String,Integer>();
		
		Cursor mmsCursor = null;
		try
		{
			
			String[] whereArgs = new String[1];
			whereArgs[0] = Long.toString(lMsgId);
			String whereClause = "msg_id=?";
			// The URI is the MMS content URI with the message id and then addr appended to it.
			mmsCursor = context.getContentResolver().query(Uri.withAppendedPath(Uri.withAppendedPath(Telephony.Mms.CONTENT_URI, Long.toString(lMsgId)), "addr"), MmsAddress.ALL_FIELDS, whereClause, whereArgs, null);
			if (mmsCursor != null)
			{
				int iAddedCount = 0;
				boolean bDidBegin = false;
				boolean bMoved = mmsCursor.moveToFirst();
				while(bMoved == true && Canceling == false)
				{
					ContentValues cv = new ContentValues();
					for (int i=0; i<MmsAddress.ALL_FIELDS.length; i++)
					{
						String sName = mmsCursor.getColumnName(i);
						
						int iColumnIndex = -1; 
						if (htColumnIndexes.containsKey(sName) == false)
						{
							iColumnIndex = mmsCursor.getColumnIndex(sName);
							htColumnIndexes.put(sName, iColumnIndex);
						}
						else
							iColumnIndex = htColumnIndexes.get(sName);
						
						int iType = mmsCursor.getType(i);
						switch(iType)
						{
						case Cursor.FIELD_TYPE_NULL:    cv.putNull(sName);                               break;
						case Cursor.FIELD_TYPE_INTEGER: cv.put(sName, mmsCursor.getLong(iColumnIndex));  break;
						case Cursor.FIELD_TYPE_FLOAT:   cv.put(sName, mmsCursor.getFloat(iColumnIndex)); break;
						case Cursor.FIELD_TYPE_STRING:	cv.put(sName, mmsCursor.getString(iColumnIndex)); break;
						case Cursor.FIELD_TYPE_BLOB:
							cv.put(sName, mmsCursor.getBlob(iColumnIndex));
							break;
						}
					}
					
					if (bDidBegin == false)
					{
						db.beginTransaction();
						bDidBegin = true;
					}
					
					db.addMmsAddress(cv);
					// Parts belong to the message, not to an address, so they are copied with its
					// first address row only.
					if (mmsCursor.isFirst()) addMmsParts(context, db, lMsgId, cv.getAsString("address"));
					
					iAddedCount++;
					if (iAddedCount >= 100)
					{
						iAddedCount = 0;
						db.commitTransaction();
						bDidBegin = false;
					}
					// The cursor moves only after the isFirst test above, because isFirst refers
					// to the cursor's current position.
					bMoved = mmsCursor.moveToNext();
				}
				if (bDidBegin) db.commitTransaction();
			}
			
			result = true;
		}
		catch(Exception ex)
		{
			Log.e(TAG, "addMmsAddress() failed", ex);
		}
		finally
		{
			if (mmsCursor != null) mmsCursor.close();
		}
		
		return result;
	}
	
	/**
	 * Copies every part row whose mid matches the message id, adding each one to the database
	 * without opening a transaction of its own. Returns false only if an exception was caught.
	 */
	private static boolean addMmsParts(Context context, Database db, long lMsgId, String sNumber)
	{
		boolean result = false;
		
		HashMap<String,Integer> htColumnIndexes = new HashMap<String,Integer>();
		Cursor mmsCursor = null;
		try
		{
			String[] whereArgs = new String[1];
			whereArgs[0] = Long.toString(lMsgId);
			String whereClause = "mid=?";
			Uri partUri = Uri.parse(MMS_PART_URI);
			// MMS_PART_FIELDS is the projection, so position i in the loop below lines up with
			// that list.
			mmsCursor = context.getContentResolver().query(partUri, MMS_PART_FIELDS, whereClause, whereArgs, null);
			if (mmsCursor != null)
			{
				
				boolean bMoved = mmsCursor.moveToFirst();
				while(bMoved == true && Canceling == false)
				{
					ContentValues cv = new ContentValues();
					for (int i=0; i<MMS_PART_FIELDS.length; i++)
					{
						String sName = mmsCursor.getColumnName(i);
						
						int iColumnIndex = -1; 
						if (htColumnIndexes.containsKey(sName) == false)
						{
							iColumnIndex = mmsCursor.getColumnIndex(sName);
							htColumnIndexes.put(sName, iColumnIndex);
						}
						else
							iColumnIndex = htColumnIndexes.get(sName);
						
						int iType = mmsCursor.getType(i);
						switch(iType)
						{
						case Cursor.FIELD_TYPE_NULL:    cv.putNull(sName);                               break;
						case Cursor.FIELD_TYPE_INTEGER: cv.put(sName, mmsCursor.getLong(iColumnIndex));  break;
						case Cursor.FIELD_TYPE_FLOAT:   cv.put(sName, mmsCursor.getFloat(iColumnIndex)); break;
						case Cursor.FIELD_TYPE_STRING:	cv.put(sName, mmsCursor.getString(iColumnIndex)); break;
						case Cursor.FIELD_TYPE_BLOB:
							cv.put(sName, mmsCursor.getBlob(iColumnIndex));
							break;
						}
					}
					db.addMmsPart(cv);
					bMoved = mmsCursor.moveToNext();
				}
			}
			
			result = true;
		}
		catch(Exception ex)
		{
			Log.e(TAG, "addMmsParts() failed", ex);
		}
		finally
		{
			if (mmsCursor != null) mmsCursor.close();
		}
		return result;
	}
	
	/**
	 * Adds three SMS rows starting at the current time: two in thread 1, five minutes apart (5 *
	 * 60 * 1000 = 300,000 ms), and one in thread 2 ten minutes after the first.
	 */
	private static void addFakeData(Database db)
	{
		long lTime = System.currentTimeMillis();
		addFakeSMS(db, "555-555-1111", 1, lTime, lTime, "Message test #1");
		addFakeSMS(db, "555-555-1111", 1, lTime + 5 * 60 * 1000, lTime + 5 * 60 * 1000, "Message test #2");
		addFakeSMS(db, "555-555-2222", 2, lTime + 10 * 60 * 1000, lTime + 10 * 60 * 1000, "Message test #3");
	}
	
	/**
	 * Only the thread id, both dates and the body are set, with no address. The value returned is
	 * whatever db.addSms returns.
	 */
	private static long addFakeSMS(Database db, String sPhone, long lThreadId, long ldate, long ldateSent, String sText)
	{
		ContentValues cv = new ContentValues();
		cv.put(Telephony.Sms.THREAD_ID, lThreadId);
		cv.put(Telephony.Sms.DATE, ldate);
		cv.put(Telephony.Sms.DATE_SENT, ldateSent);
		cv.put(Telephony.Sms.BODY, sText);
		
		return db.addSms(cv);
	}
	
	/**
	 * Returns true when lLastChanged is 0, or when at least one SMS with an address, or failing
	 * that any MMS, is dated at or after it. A negative value queries without a date filter, so
	 * any message makes the result true. An exception leaves whatever was found so far.
	 */
	public static boolean hasChanged(Context context, long lLastChanged)
	{
		boolean bResult = false;
		
		if (lLastChanged == 0) 
		{
			Log.d(TAG, "hasChanged(" + lLastChanged + ") returning true");
			bResult = true;
		}
		else
		{
			Cursor cursor = null;
			try
			{
				String whereClause = "address NOT NULL AND length(address)>0";
				String[] whereArgs = null;
				
				if (lLastChanged > 0)
				{
					whereArgs = new String[1];
					whereArgs[0] = Long.toString(lLastChanged);
					whereClause = "address NOT NULL AND length(address)>0 AND date>=?";
				}
	
				cursor = context.getContentResolver().query(Telephony.Sms.CONTENT_URI, Sms.ALL_FIELDS, whereClause, whereArgs, null);
				if (cursor != null)
				{
					// The SMS cursor is closed and cleared here, so the variable can be reused for
					// the MMS query and the finally block closes only that one.
					if (cursor.moveToFirst() == true)
						bResult = true;
					else
						bResult = false;
					
					cursor.close();
					cursor = null;
				}
					
				// The MMS query runs only when no SMS matched.
				if (bResult == false)
				{
					whereClause = null;
					whereArgs = null;
					
					if (lLastChanged > 0)
					{
						whereArgs = new String[1];
						// MMS dates are in seconds, lLastChanged in milliseconds.
						whereArgs[0] = Long.toString(lLastChanged / 1000);
						whereClause = "date>=?";
					}
		
					cursor = context.getContentResolver().query(Telephony.Mms.CONTENT_URI, Mms.ALL_FIELDS, whereClause, whereArgs, null);
					if (cursor != null)
					{
						if (cursor.moveToFirst() == true)
							bResult = true;
					}
				}
			}
			catch(Exception ex)
			{
				Log.e(TAG, "hasChanged()", ex);
			}
			finally
			{
				if (cursor != null) cursor.close();
			}
		
			Log.d(TAG, "hasChanged(" + lLastChanged + ") returning " + bResult);
		}
		
		return bResult;
	}	
	
	/**
	 * Only sets the flag; the running sync notices it before its next row, calls onComplete and
	 * returns false.
	 */
	public static void cancel()
	{
		Canceling = true;
	}
}
