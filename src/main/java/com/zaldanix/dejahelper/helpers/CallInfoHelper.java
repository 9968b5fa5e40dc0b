/*
 * Copies recent entries from the system call log into the local CallInfo table. sync rebuilds the
 * local database and counts the matching call-log rows to set the progress total. syncCalls then
 * walks the rows newest first, copying only the CallInfo columns, and stops at the record limit,
 * at the end of the cursor or when cancel is called. The progress counters and the cancel flag are
 * static, so every call shares them. hasChanged is a separate query that reports whether any call
 * at or after a given date exists.
 */
package com.zaldanix.dejahelper.helpers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;

import com.zaldanix.dejahelper.database.CallInfo;
import com.zaldanix.dejahelper.database.Database;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class CallInfoHelper {

	private static final String TAG          = "CallInfoHelper";
	/**
	 * Row cap used when the caller passes a zero or negative limit.
	 */
	private static final int    DefaultLimit = 10;

	/**
	 * A single listener serves every sync, and it is called once per copied row and once at the end.
	 */
	public static CallInfoProgressListener m_listener      = null;
	/**
	 * Rows copied so far in the current sync; syncCalls resets it to 0.
	 */
	private static int m_iOnCall                           = 0;
	/**
	 * Progress denominator: the count of matching call-log rows, capped at the limit. For example,
	 * 250 matching rows with a limit of 100 give 100.
	 */
	private static int m_iTotalRecords                     = 0;
	/**
	 * Volatile so that a cancel() from another thread is seen by the copy loop. sync resets it on
	 * entry, so a cancel made before sync starts has no effect.
	 */
	private static volatile boolean Canceling              = false;

	public static boolean sync(Context context, long lMinDate, long lRecordLimit) {
		// Returns false before touching the database on releases older than KitKat, and in that
		// case onComplete is not called.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			Log.d(TAG, "sync() failed, OS version too low");
			return(false);
		}

		Database database = null;
		boolean bSuccessful = false;
		Canceling = false;
		
		try {
			Log.d(TAG, "sync() START");

			database = new Database(context);
			// Drops and rebuilds every table, not only CallInfo, so any rows stored there earlier
			// are gone.
			database.recreateDB();
			
			// If they don't choose a limit then we choose one for them
			if(lRecordLimit <= 0) lRecordLimit = DefaultLimit;
			Log.d(TAG, "Record Limit: " + lRecordLimit);
			
			// First get a count of all the records
			m_iTotalRecords = getCallLogCount(context, lMinDate);
			if (m_iTotalRecords > lRecordLimit)
				m_iTotalRecords = (int) lRecordLimit;

			// The flag is checked here because cancel may arrive while the count query runs.
			if(!Canceling) bSuccessful = syncCalls(context, database, lMinDate, lRecordLimit);

			database.close();
			
			// If we were canceling then mark ourself as an incomplete success
			if(Canceling) bSuccessful = false;
		} catch(Exception e) {
			Log.e(TAG, "sync()", e);
		}
		
		// Reached on success, on failure and on cancel alike, so listeners always get exactly one
		// completion per sync past the version check.
		if(m_listener != null) m_listener.onComplete();
		Log.d(TAG, "sync() END (" + bSuccessful + ")");
		
		return(bSuccessful);
	}
	
	/**
	 * Uses count(*) as the projection and returns 0 when the cursor is null or empty, or when the
	 * query throws, since that exception is swallowed.
	 */
	private static int getCallLogCount(Context context, long lMinDate) {
		Cursor crsData = null;
		int iCount = 0;
		String strWhere = null;
		String[] arsSelectionArgs = null;
		String[] arsColumnsToReturn = new String[] {
			"count(*)"
		};

		// A date of zero or below leaves the filter off, so every call-log row is counted;
		// otherwise the match is inclusive, dates at or after lMinDate.
		if(lMinDate > 0) {
			arsSelectionArgs = new String[] {
				Long.toString(lMinDate)
			};
			strWhere = CallInfo.DATE + ">=?";
		}

		try {
			Uri uriCallLog = CallLog.Calls.CONTENT_URI;
			ContentResolver cr = context.getContentResolver();
			String strSortOrder = null;
		
			crsData = cr.query(uriCallLog, arsColumnsToReturn, strWhere, arsSelectionArgs, strSortOrder);
			if(crsData != null && crsData.moveToFirst()) iCount = (int)crsData.getLong(0);
		} catch (Exception e) {
		} finally {
			if(crsData != null) crsData.close();
		}
		return(iCount);
	}

	private static boolean syncCalls(Context context, Database database,
			long lMinDate, long lRecordLimit) {
		boolean bSuccessful = false;
		Cursor crsData = null;
		HashMap<String,Integer> hmpColumns = new HashMap<String,Integer>();
		ContentValues cvValues = null;
		String strWhere = null;
		String[] arsSelectionArgs = null;
		HashMap<String,Boolean> hmpColumnFilter = new HashMap<String,Boolean>();
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		try {
			Log.d(TAG, "syncCalls(" + lMinDate + ") START");

			if(lMinDate > 0) {
				arsSelectionArgs = new String[] {
					Long.toString(lMinDate)
				};
				strWhere = CallInfo.DATE + ">=?";
			}
			// Names are upper-cased so the filter check below ignores the case the provider uses
			// in its column names.
			for(int i = 0; i < CallInfo.ALL_FIELDS.length; i++)
				hmpColumnFilter.put(CallInfo.ALL_FIELDS[i].toUpperCase(), true);

			m_iOnCall = 0;
			Uri uriCallLog = CallLog.Calls.CONTENT_URI;
			ContentResolver cr = context.getContentResolver();
			// Newest first, so the limit keeps the most recent calls.
			String strSortOrder = CallInfo.DATE + " DESC";
		
			crsData = cr.query(uriCallLog, CallInfo.ALL_FIELDS, strWhere, arsSelectionArgs, strSortOrder);
			
			if(crsData != null && crsData.moveToFirst()) {
				do {
					if(Canceling) break;
					
					// The check comes before the increment, so exactly lRecordLimit rows are
					// copied. With a limit of 10, the eleventh row sees m_iOnCall already at 10
					// and breaks.
					if(m_iOnCall >= lRecordLimit) break;
					m_iOnCall++;
					// Progress is reported before the row is inserted.
					if(m_listener != null) m_listener.onProgress(m_iOnCall, m_iTotalRecords);

					cvValues = new ContentValues();
					
					int iColumnCount = crsData.getColumnCount();
					for(int iColumnIndex = 0; iColumnIndex < iColumnCount; iColumnIndex++) {
						String strColumnName = crsData.getColumnName(iColumnIndex);
						
						int iIndex;
						// Caches each column's index by name. Because the index is looked up from
						// that same name, it equals iColumnIndex unless a name repeats.
						if(!hmpColumns.containsKey(strColumnName)) {
							iIndex = crsData.getColumnIndex(strColumnName);
							hmpColumns.put(strColumnName, iIndex);
						} else {
							iIndex = hmpColumns.get(strColumnName);
						}
						
						// The provider may return columns beyond the projection; only names in
						// ALL_FIELDS are copied.
						if(!hmpColumnFilter.containsKey(strColumnName.toUpperCase())) continue;

						// Storing each value by the cursor's own field type keeps integers as
						// integers. A NULL is written as an explicit NULL, which overrides the
						// table default.
						switch (crsData.getType(iColumnIndex)) {
							case Cursor.FIELD_TYPE_BLOB:
								cvValues.put(strColumnName, crsData.getBlob(iIndex));
								break;
							case Cursor.FIELD_TYPE_FLOAT:
								cvValues.put(strColumnName, crsData.getFloat(iIndex));
								break;
							case Cursor.FIELD_TYPE_INTEGER:
								cvValues.put(strColumnName, crsData.getLong(iIndex));
								break;
							case Cursor.FIELD_TYPE_STRING:
								cvValues.put(strColumnName, crsData.getString(iIndex));
								break;
							case Cursor.FIELD_TYPE_NULL:
								cvValues.putNull(strColumnName);
								break;
						}
					}
					
					String strNumber = null;
					// These three values are read back only for the log line; a missing date logs
					// as the epoch.
					if(cvValues.containsKey(CallInfo.NUMBER))
						strNumber = cvValues.getAsString(CallInfo.NUMBER);
					long lDate = 0;
					if(cvValues.containsKey(CallInfo.DATE))
						lDate = cvValues.getAsLong(CallInfo.DATE);
					long lType = 0;
					if(cvValues.containsKey(CallInfo.TYPE))
						lType = cvValues.getAsLong(CallInfo.TYPE);
				
					Log.d(TAG, "addCallInfo() " + strNumber + " [" + sdfDate.format(new Date(lDate)) + "] [Type=" + lType + "]");
					// The insert result is ignored, so a row that fails to insert is still counted
					// as copied.
					database.addCallInfo(cvValues);
					
				} while (crsData.moveToNext());
			}
			// Also true when the loop stopped on the limit or on a cancel; sync turns a cancel
			// into false.
			bSuccessful = true;
			
			Log.d(TAG, "syncCalls() END");
		} catch (Exception e) {
			Log.e(TAG, "syncCalls() failed", e);
		} finally {
			if(crsData != null) crsData.close();
		}
		return(bSuccessful);
	}
	
	/**
	 * Scans the call log to see if anything at or after a certain date exists
	 */
	public static boolean hasChanged(Context context, long lMinDate) {
		boolean bRet = false;
		
		// If we enter a date of 0 then return true since we should always sync if we pass 0
		if(lMinDate == 0) {
			Log.d(TAG, "hasChanged(" + lMinDate + ") returning true");
			return(true);
		}
		
		Cursor crsData = null;
		String strWhere = null;
		String[] arsSelectionArgs = null;
		
		// Find any records newer than lMinDate and if found return true
		try {
			if(lMinDate > 0) {
				arsSelectionArgs = new String[] {
					Long.toString(lMinDate)
				};
				strWhere = CallInfo.DATE + ">=?";
			}

			Uri uriCallLog = CallLog.Calls.CONTENT_URI;
			ContentResolver cr = context.getContentResolver();
			String strSortOrder = null;
		
			// Only the existence of a first row matters here, though the full projection is
			// fetched.
			crsData = cr.query(uriCallLog, CallInfo.ALL_FIELDS, strWhere, arsSelectionArgs, strSortOrder);
			
			if(crsData != null && crsData.moveToFirst()) bRet = true;
		} catch (Exception e) {
			Log.e(TAG, "hasChanged()", e);
		} finally {
			try {
				if(crsData != null) crsData.close();
			} catch (Exception e2) {
			}
		}
		
		Log.d(TAG, "hasChanged(" + lMinDate + ") returning " + bRet);
		return(bRet);
	}

	/**
	 * Only sets the flag. A running sync stops before its next row, or skips the copy if it is
	 * still counting.
	 */
	public static void cancel() {
		Canceling = true;
	}
	
	public interface CallInfoProgressListener {
		public void onProgress(int iProgressValue, int iTotalRecords);
		public void onComplete();
	}
}
