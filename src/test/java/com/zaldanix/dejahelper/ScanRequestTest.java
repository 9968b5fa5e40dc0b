package com.zaldanix.dejahelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/** SCAN_CALL_LOG and SCAN_SMS_FOR_HISTORY, as the companion app sends them to MainActivity. */
public class ScanRequestTest extends PhoneTestBase {
    private static final String TIME = "com.zaldanix.dejahelper.extra.TIME";
    private static final String COUNT = "com.zaldanix.dejahelper.extra.COUNT";

    private Intent request(String action, long time) {
        Robolectric.buildActivity(MainActivity.class, new Intent("com.zaldanix.dejahelper.action." + action).putExtra(TIME, time).putExtra(COUNT, 3L)).create();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void scanCallLogRescansWhenTheCallLogChanged() {
        grant(Manifest.permission.READ_CALL_LOG);
        addSms("5551234", 1000, "older than the call");
        addCall("5551234", 5000, 30);
        Intent started = request("SCAN_CALL_LOG", 2000);
        assertEquals(CallInfoService.class.getName(), started.getComponent().getClassName());
        assertEquals(2000, started.getLongExtra(TIME, -1));
        assertEquals(3, started.getLongExtra(COUNT, -1));
        assertNull(request("SCAN_CALL_LOG", 6000));
    }
}
