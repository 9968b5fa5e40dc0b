package com.zaldanix.dejahelper;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class SyncTest extends PhoneTestBase {
    @Test
    public void smsServiceCopiesMessagesAndSendsHistory() throws Exception {
        grant(Manifest.permission.READ_SMS);
        addSms("5551234", 1000, "hello");
        addSms("", 1100, "no address");
        addMms(7, 1200, "5559876", "picture text");
        addMmsAddress(7, "5550000", 151);
        SmsService service = Robolectric.buildService(SmsService.class, new Intent().putExtra("com.zaldanix.dejahelper.extra.TIME", 0L)).create().startCommand(0, 1).get();
        Intent sent = await(() -> service.isSyncing() ? null : nextActivity());
        assertEquals("com.zaldanix.clusbsync.action.SMS_HISTORY_DATA", sent.getAction());
        assertEquals("content://com.zaldanix.dejahelper.fileprovider/shared_files/dejahelper.db", sent.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertEquals("hello", query(sharedDatabase(), "SELECT body FROM Sms"));
        assertEquals("7", query(sharedDatabase(), "SELECT _id FROM Mms"));
        assertEquals("5559876,5550000", query(sharedDatabase(), "SELECT address FROM MmsAddress"));
        assertEquals("picture text", query(sharedDatabase(), "SELECT text FROM Parts WHERE mid=7"));
        // The part is copied once for the message, not once again for each further address.
        assertEquals(0, ShadowLog.getLogsForTag("SQLiteDatabase").size());
    }

    @Test
    public void callInfoServiceCopiesTheNewestCallsAndSendsCallLog() throws Exception {
        grant(Manifest.permission.READ_CALL_LOG);
        for (int i = 1; i <= 12; i++)
            addCall("555000" + i, i * 1000L, i);
        CallInfoService service = Robolectric.buildService(CallInfoService.class, new Intent()).create().startCommand(0, 1).get();
        Intent sent = await(() -> service.isSyncing() ? null : callNotificationIntent());
        assertEquals("com.zaldanix.clusbsync.action.CALL_LOG", sent.getAction());
        assertEquals("10,3000", query(sharedDatabase(), "SELECT count(*) FROM CallInfo") + "," + query(sharedDatabase(), "SELECT min(date) FROM CallInfo"));
        Notification progress = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(CallInfoService.NOTIFICATION_ID);
        assertEquals(10, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(10, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    }
}
