package com.zaldanix.dejahelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldanix.dejahelper.helpers.LocalSettings;
import com.zaldanix.dejahelper.helpers.Log;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

/** The main screen: its texts, the debug panel's history buttons and the options menu. */
public class MainActivityTest extends PhoneTestBase {
    @Test
    public void mainScreenShowsVersionAndHidesDebugPanel() {
        MainActivity activity = launch().get();
        assertEquals("Version 1.0 (build 1)", ((TextView) activity.findViewById(R.id.textViewVersion)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayoutDebug).getVisibility());
    }

    @Test
    public void longPressTogglesDebugPanelAndRefillsTheSavedNumber() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.textViewDescription).performLongClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutDebug).getVisibility());
        ((EditText) activity.findViewById(R.id.editTextPhoneNumber)).setText("5551234");
        controller.pause();
        activity.findViewById(R.id.textViewDescription).performLongClick();
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayoutDebug).getVisibility());

        MainActivity next = launch().get();
        next.findViewById(R.id.textViewDescription).performLongClick();
        assertEquals("5551234", ((EditText) next.findViewById(R.id.editTextPhoneNumber)).getText().toString());
    }

    @Test
    public void historyButtonsStartTheSyncServicesWithTheirPermissions() {
        MainActivity activity = launch().get();
        activity.findViewById(R.id.buttonSendSMS).performClick();
        activity.findViewById(R.id.buttonSendCallLog).performClick();
        assertNull(shadowOf(app).getNextStartedService());

        grant(Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG);
        activity.findViewById(R.id.buttonSendSMS).performClick();
        Intent sms = shadowOf(app).getNextStartedService();
        assertEquals(SmsService.class.getName(), sms.getComponent().getClassName());
        assertEquals(0, sms.getLongExtra("com.zaldanix.dejahelper.extra.TIME", -1));
        activity.findViewById(R.id.buttonSendCallLog).performClick();
        Intent calls = shadowOf(app).getNextStartedService();
        assertEquals(CallInfoService.class.getName(), calls.getComponent().getClassName());
        assertEquals(0, calls.getLongExtra("com.zaldanix.dejahelper.extra.COUNT", -1));
        assertEquals("Sending Call Log data", ((TextView) activity.findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void toggleLoggingWritesTheLogUntilTurnedOff() throws Exception {
        MainActivity activity = launch().get();
        shadowOf(activity).clickMenuItem(R.id.menu_toggle_logging);
        assertTrue(Log.isEnabled());
        assertEquals("Logging enabled", ShadowToast.getTextOfLatestToast());
        assertTrue(LocalSettings.getLocalSetting(app, "loggingUntil", 0L) > System.currentTimeMillis());
        assertTrue(new String(Files.readAllBytes(Log.getLogFile().toPath())).contains("onToggleLogging() Turning on logging"));

        shadowOf(activity).clickMenuItem(R.id.menu_toggle_logging);
        assertFalse(Log.isEnabled());
        assertEquals("Logging disabled", ShadowToast.getTextOfLatestToast());
        assertEquals(0, LocalSettings.getLocalSetting(app, "loggingUntil", -1L));

        LocalSettings.setLocalSetting(app, "loggingUntil", System.currentTimeMillis() + 60000);
        launch();
        assertTrue(Log.isEnabled());
    }

    @Test
    public void emailLogSharesTheLogFileWithSupport() {
        MainActivity activity = launch().get();
        shadowOf(activity).clickMenuItem(R.id.menu_email_log);
        Intent sent = nextActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/csv", sent.getType());
        assertEquals("content://com.zaldanix.dejahelper.fileprovider/shared_files/dejahelper.log", sent.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertArrayEquals(new String[] {"support@helpdesk.example"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void requestPermissionsAsksOnlyForThoseNotGranted() {
        grant(Manifest.permission.READ_SMS);
        MainActivity activity = launch().get();
        activity.requestPermissions();
        assertArrayEquals(new String[] {Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
