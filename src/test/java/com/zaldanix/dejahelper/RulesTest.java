package com.zaldanix.dejahelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import com.zaldanix.dejahelper.helpers.CallInfoHelper;
import com.zaldanix.dejahelper.helpers.DejaHelper;
import com.zaldanix.dejahelper.helpers.LocalSettings;
import com.zaldanix.dejahelper.helpers.Log;
import com.zaldanix.dejahelper.helpers.SmsMmsHelper;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** The rules that the jobs rest on. */
public class RulesTest extends PhoneTestBase {
    private File write(String name, String text) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    @Test
    public void localSettingsStoreBooleansAsOneOrZeroAndKnowTheirDefaults() {
        assertTrue(LocalSettings.getLocalSettingsBoolean(app, "callNotifications"));
        assertFalse(LocalSettings.getLocalSetting(app, "syncCallLog", false));
        assertNull(LocalSettings.getLocalSettingStr(app, "lastIncommingCall"));
        LocalSettings.setLocalSetting(app, "syncCallLog", true);
        assertEquals(1, LocalSettings.getLocalSettingLong(app, "syncCallLog"));
        LocalSettings.setLocalSetting(app, "callNotifications", false);
        assertEquals(0, LocalSettings.getLocalSettingLong(app, "callNotifications"));
        assertThrows(RuntimeException.class, () -> LocalSettings.getLocalSettingLong(app, "loggingUntil"));
    }

    @Test
    public void utilityExtensionAndCopyRules() throws Exception {
        assertEquals("gz", Utility.getFileExtension("a.tar.gz"));
        assertNull(Utility.getFileExtension("README"));
        assertEquals("a.log", Utility.replaceFileExtension("a.txt", "log"));
        assertEquals("a.log", Utility.replaceFileExtension("a", "log"));

        File source = write("source.txt", "new");
        File target = write("target.txt", "old");
        assertFalse(Utility.copyFile(source.getPath(), target.getPath(), false));
        assertEquals("old", new String(Files.readAllBytes(target.toPath())));
        assertTrue(Utility.copyFile(source.getPath(), target.getPath(), true));
        assertEquals("new", new String(Files.readAllBytes(target.toPath())));
        assertFalse(Utility.copyFile(new File(app.getCacheDir(), "missing").getPath(), target.getPath(), true));
    }

    @Test
    public void intentToStringNamesEachPartAndCutsLongArrays() {
        Intent intent = new Intent("act").setComponent(new ComponentName("p", "p.C")).putExtra("n", new int[] {1, 2, 3, 4, 5, 6, 7});
        assertEquals("component: ComponentInfo{p/p.C}, uri: <no url>, action: act, type: <no type>, flags: 0, categories: <no categories>, extras: (n=[1, 2, 3, 4, 5, ...])",
                Log.intentToString(intent));
        assertEquals("", Log.intentToString(null));
    }

    @Test
    public void callLogSyncKeepsTheNewestUpToTheLimitAndStopsOnCancel() {
        for (int i = 1; i <= 5; i++)
            addCall("555000" + i, i * 1000L, i);
        File db = app.getDatabasePath("dejahelper.db");
        assertTrue(CallInfoHelper.sync(app, 2000, 3));
        assertEquals("5000,4000,3000", query(db, "SELECT date FROM CallInfo ORDER BY date DESC"));

        CallInfoHelper.m_listener = new CallInfoHelper.CallInfoProgressListener() {
            public void onProgress(int iProgressValue, int iTotalRecords) {
                CallInfoHelper.cancel();
            }

            public void onComplete() {
            }
        };
        try {
            assertFalse(CallInfoHelper.sync(app, 0, 0));
        } finally {
            CallInfoHelper.m_listener = null;
        }
        assertEquals("5000", query(db, "SELECT date FROM CallInfo"));
    }

    @Test
    public void smsSyncSkipsMessagesWithoutAddressOrBeforeTheDate() {
        // SMS dates are in milliseconds, MMS dates in seconds; the cutoff is in milliseconds.
        addSms("", 3000000, "no address");
        addSms("5551111", 1000000, "old");
        addSms("5552222", 3000000, "new");
        addMms(8, 1000, "5554444", "old picture");
        addMms(9, 5000, "5553333", "picture");
        assertTrue(SmsMmsHelper.sync(app, 2000000));
        assertEquals("new", query(app.getDatabasePath("dejahelper.db"), "SELECT body FROM Sms"));
        assertEquals("9", query(app.getDatabasePath("dejahelper.db"), "SELECT _id FROM Mms"));
        assertTrue(SmsMmsHelper.hasChanged(app, 4000000));
        addSms("", 7000000, "no address");
        assertFalse(SmsMmsHelper.hasChanged(app, 6000000));
    }

    @Test
    public void sharedFileIntentNeedsTheFileAndLowersAPdfExtension() throws Exception {
        assertNull(App.getSharedFileIntent(app, new File(app.getCacheDir(), "missing.txt"), null));
        Intent intent = App.getSharedFileIntent(app, write("report.PDF", "%PDF"), "application/pdf");
        assertEquals("content://com.zaldanix.dejahelper.fileprovider/shared_files/report.pdf", intent.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue(new File(app.getFilesDir(), "shared_files/report.pdf").exists());
    }

    @Test
    public void callEndWithoutACallLogRowUsesTheRecordedStart() {
        long start = System.currentTimeMillis() - 95000;
        LocalSettings.setLocalSetting(app, "lastOutgoingCall", "5557777");
        LocalSettings.setLocalSetting(app, "lastCallStartTime", start);
        DejaHelper.sendCallEnd(app);
        Intent end = callNotificationIntent();
        assertEquals(start, end.getLongExtra("com.zaldanix.dejahelper.extra.TIME", -1));
        int duration = end.getIntExtra("com.zaldanix.dejahelper.extra.DURATION", -1);
        assertTrue(duration >= 95 && duration < 100);
        assertTrue(end.getBooleanExtra("com.zaldanix.dejahelper.extra.OUTGOING", false));
    }
}
