package com.zaldanix.dejahelper;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SyncTest extends PhoneTestBase {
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
