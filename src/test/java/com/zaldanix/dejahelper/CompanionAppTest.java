package com.zaldanix.dejahelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.zaldanix.dejahelper.helpers.DejaHelper;
import com.zaldanix.dejahelper.helpers.LocalSettings;
import com.zaldanix.dejahelper.helpers.Log;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** What the companion app asks of MainActivity, and what the app tells it unasked. */
public class CompanionAppTest extends PhoneTestBase {
    private static final String EXTRA = "com.zaldanix.dejahelper.extra.";

    private static Intent request(String action) {
        return new Intent("com.zaldanix.dejahelper.action." + action);
    }

    private MainActivity send(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).create().get();
    }

    private Intent startedService(Intent intent) {
        send(intent);
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void scanCallLogRescansWhenTheCallLogChanged() {
        addSms("5551234", 1000, "older than the call");
        addCall("5551234", 5000, 30);
        assertNull(startedService(request("SCAN_CALL_LOG").putExtra(EXTRA + "MANUAL", true)));

        grant(Manifest.permission.READ_CALL_LOG);
        Intent started = startedService(request("SCAN_CALL_LOG").putExtra(EXTRA + "TIME", 2000L).putExtra(EXTRA + "COUNT", 3L));
        assertEquals(CallInfoService.class.getName(), started.getComponent().getClassName());
        assertEquals(2000, started.getLongExtra(EXTRA + "TIME", -1));
        assertEquals(3, started.getLongExtra(EXTRA + "COUNT", -1));
        assertNull(startedService(request("SCAN_CALL_LOG").putExtra(EXTRA + "TIME", 6000L)));
    }

    @Test
    public void scanSmsStartsFromTime2UnlessNothingChanged() {
        addSms("5551234", 1000, "hello");
        assertNull(startedService(request("SCAN_SMS_FOR_HISTORY").putExtra(EXTRA + "MANUAL", true)));

        grant(Manifest.permission.READ_SMS);
        Intent started = startedService(request("SCAN_SMS_FOR_HISTORY").putExtra(EXTRA + "TIME", 5000L).putExtra(EXTRA + "TIME2", 500L).putExtra(EXTRA + "MANUAL", true));
        assertEquals(SmsService.class.getName(), started.getComponent().getClassName());
        assertEquals(500, started.getLongExtra(EXTRA + "TIME", -1));
        assertNull(startedService(request("SCAN_SMS_FOR_HISTORY").putExtra(EXTRA + "TIME", 5000L)));
    }

    @Test
    public void updateSettingsStoresThemAndAsksForPermissions() {
        MainActivity activity = send(request("UPDATE_SETTINGS").putExtra(EXTRA + "CALL_NOTIFICATIONS", false)
                .putExtra(EXTRA + "SYNC_CALL_LOG", true).putExtra(EXTRA + "LOGGING", true)
                .putExtra(EXTRA + "PERMISSIONS", new String[] {Manifest.permission.READ_SMS}));
        assertFalse(LocalSettings.getLocalSettingsBoolean(app, "callNotifications"));
        assertTrue(LocalSettings.getLocalSetting(app, "syncCallLog", false));
        assertTrue(Log.isEnabled());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_SMS, Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());

        LocalSettings.setLocalSetting(app, "loggingUntil", System.currentTimeMillis() + 60000);
        send(request("UPDATE_SETTINGS").putExtra(EXTRA + "LOGGING", false));
        assertTrue(Log.isEnabled());
        LocalSettings.setLocalSetting(app, "loggingUntil", 0L);
        send(request("UPDATE_SETTINGS").putExtra(EXTRA + "LOGGING", false));
        assertFalse(Log.isEnabled());
    }

    @Test
    public void smsReceivedAndPermissionInfoReachTheCompanionApp() {
        DejaHelper.sendSMSReceived(app);
        assertEquals("com.zaldanix.clusbsync.action.SMS_RECEIVED", nextActivity().getAction());

        grant(Manifest.permission.READ_SMS, Manifest.permission.CAMERA);
        DejaHelper.sendPermissionInfo(app);
        Intent sent = nextActivity();
        assertEquals("com.zaldanix.clusbsync.action.PERMISSION_INFO", sent.getAction());
        assertArrayEquals(new String[] {Manifest.permission.READ_SMS}, sent.getStringArrayExtra(EXTRA + "PERMISSIONS"));
    }
}
