package com.zaldanix.dejahelper.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.zaldanix.dejahelper.database.CallInfo;
import com.zaldanix.dejahelper.database.Database;
import com.zaldanix.dejahelper.database.MmsAddress;

import java.util.List;

/**
 * Stand-in for the phone's telephony and call-log content providers (authorities sms, mms and
 * call_log), which a host without a phone lacks. One in-memory SQLite database holds a table for
 * each uri the app reads, with the columns and types of the app's own copy of it; queries and
 * inserts run on it for real, so a run loads its own rows:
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
			/** The app's copy mirrors the phone's columns, so the same tables serve here. */
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				new Database(getContext()).onCreate(db);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
		return true;
	}

	/** The table a uri names, or IllegalArgumentException as a phone's provider throws. */
	private static String getTable(Uri uri)
	{
		List<String> segments = uri.getPathSegments();
		String strAuthority = uri.getAuthority();
		if ("sms".equals(strAuthority) && segments.isEmpty())
			return "Sms";
		if ("mms".equals(strAuthority) && segments.isEmpty())
			return "Mms";
		if ("mms".equals(strAuthority) && segments.size() == 1 && "part".equals(segments.get(0)))
			return "Parts";
		if ("mms".equals(strAuthority) && segments.size() == 2 && "addr".equals(segments.get(1)))
			return MmsAddress.TABLE_NAME;
		if ("call_log".equals(strAuthority) && segments.size() == 1 && "calls".equals(segments.get(0)))
			return CallInfo.TABLE_NAME;
		throw new IllegalArgumentException("Unknown URL " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		String strTable = getTable(uri);
		if (MmsAddress.TABLE_NAME.equals(strTable))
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
		if (MmsAddress.TABLE_NAME.equals(strTable))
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
