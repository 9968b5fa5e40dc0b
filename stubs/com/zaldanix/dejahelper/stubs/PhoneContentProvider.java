package com.zaldanix.dejahelper.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.zaldanix.dejahelper.database.CallInfo;
import com.zaldanix.dejahelper.database.Mms;
import com.zaldanix.dejahelper.database.MmsAddress;
import com.zaldanix.dejahelper.database.Sms;
import com.zaldanix.dejahelper.helpers.SmsMmsHelper;

import java.util.List;

/**
 * Stand-in for the phone's telephony and call-log content providers (authorities sms, mms and
 * call_log), which a host without a phone lacks. One in-memory SQLite database holds a table for
 * each uri the app reads, with the columns its projections ask for; queries and inserts run on it
 * for real, so a run loads its own rows:
 * content://sms, content://mms, content://mms/&lt;id&gt;/addr, content://mms/part and
 * content://call_log/calls. Any other uri is unknown, as on a phone.
 */
public class PhoneContentProvider extends ContentProvider
{
	public static final String AUTHORITIES = "sms;mms;call_log";

	private SQLiteOpenHelper m_helper = null;

	@Override
	public boolean onCreate()
	{
		m_helper = new SQLiteOpenHelper(getContext(), null, null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				createTable(db, "sms", Sms.ALL_FIELDS);
				createTable(db, "mms", Mms.ALL_FIELDS);
				createTable(db, "addr", MmsAddress.ALL_FIELDS);
				createTable(db, "part", SmsMmsHelper.MMS_PART_FIELDS);
				createTable(db, "calls", CallInfo.ALL_FIELDS);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
		return true;
	}

	/** Each field list starts with _id, the row key; the other columns take any type. */
	private static void createTable(SQLiteDatabase db, String strTable, String[] arrayFields)
	{
		StringBuilder sql = new StringBuilder("CREATE TABLE " + strTable + " (_id INTEGER PRIMARY KEY");
		for (int i = 1; i < arrayFields.length; i++)
			sql.append(", ").append(arrayFields[i]);
		db.execSQL(sql.append(")").toString());
	}

	/** The table a uri names, or IllegalArgumentException as a phone's provider throws. */
	private static String getTable(Uri uri)
	{
		List<String> segments = uri.getPathSegments();
		String strAuthority = uri.getAuthority();
		if ("sms".equals(strAuthority) && segments.isEmpty())
			return "sms";
		if ("mms".equals(strAuthority) && segments.isEmpty())
			return "mms";
		if ("mms".equals(strAuthority) && segments.size() == 1 && "part".equals(segments.get(0)))
			return "part";
		if ("mms".equals(strAuthority) && segments.size() == 2 && "addr".equals(segments.get(1)))
			return "addr";
		if ("call_log".equals(strAuthority) && segments.size() == 1 && "calls".equals(segments.get(0)))
			return "calls";
		throw new IllegalArgumentException("Unknown URL " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		String strTable = getTable(uri);
		if ("addr".equals(strTable))
		{
			// content://mms/<id>/addr holds only that message's addresses.
			String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
			args[0] = uri.getPathSegments().get(0);
			if (selectionArgs != null)
				System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
			selection = "msg_id=?" + (selection == null ? "" : " AND (" + selection + ")");
			selectionArgs = args;
		}
		return m_helper.getReadableDatabase().query(strTable, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		String strTable = getTable(uri);
		values = new ContentValues(values);
		if ("addr".equals(strTable))
			values.put(MmsAddress.MSG_ID, Long.parseLong(uri.getPathSegments().get(0)));
		return ContentUris.withAppendedId(uri, m_helper.getWritableDatabase().insertOrThrow(strTable, null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return m_helper.getWritableDatabase().update(getTable(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return m_helper.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}
}
