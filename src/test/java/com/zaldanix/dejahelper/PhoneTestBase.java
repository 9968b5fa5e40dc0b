package com.zaldanix.dejahelper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.Telephony;

import androidx.core.content.FileProvider;

import com.zaldanix.dejahelper.helpers.DejaHelper;
import com.zaldanix.dejahelper.helpers.Log;
import com.zaldanix.dejahelper.stubs.PhoneContentProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.Supplier;

/** The phone's side of every test: the stand-in providers, the rows a test loads, and where results land. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTestBase {
    protected Application app;

    @Before
    public void setUpPhone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // FileProvider caches its roots for the process, and each test has other folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Robolectric.buildContentProvider(PhoneContentProvider.class).create(PhoneContentProvider.AUTHORITIES);
        Log.setEnabled(false);
        Log.init(app, true);
    }

    /** MainActivity as the launcher starts it. */
    protected static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    }

    protected void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    protected void addCall(String number, long date, long duration) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, duration);
        values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    protected void addSms(String address, long date, String body) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("date", date);
        values.put("body", body);
        app.getContentResolver().insert(Telephony.Sms.CONTENT_URI, values);
    }

    /** One MMS with one address and one text part. */
    protected void addMms(long id, long date, String address, String text) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("date", date);
        app.getContentResolver().insert(Telephony.Mms.CONTENT_URI, values);
        addMmsAddress(id, address, 137);
        values = new ContentValues();
        values.put("mid", id);
        values.put("ct", "text/plain");
        values.put("text", text);
        app.getContentResolver().insert(Uri.parse("content://mms/part"), values);
    }

    /** One more address row of MMS id; type 137 is the sender, 151 a recipient. */
    protected void addMmsAddress(long id, String address, int type) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("type", type);
        app.getContentResolver().insert(Uri.parse("content://mms/" + id + "/addr"), values);
    }

    /** The first column of each row a query on a database file gives, joined by commas. */
    protected static String query(File file, String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        StringBuilder result = new StringBuilder();
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext())
                result.append(result.length() > 0 ? "," : "").append(cursor.getString(0));
        } finally {
            db.close();
        }
        return result.toString();
    }

    /** The copy of dejahelper.db that the companion app is handed. */
    protected File sharedDatabase() {
        return new File(app.getFilesDir(), "shared_files/dejahelper.db");
    }

    protected Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** The intent behind the call-completed notification, or null when there is none. */
    protected Intent callNotificationIntent() {
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(DejaHelper.NOTIFICATION_ID);
        return notification == null ? null : shadowOf(notification.contentIntent).getSavedIntent();
    }

    protected static <T> T await(Supplier<T> supplier) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            T value = supplier.get();
            if (value != null)
                return value;
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("timed out");
    }
}
