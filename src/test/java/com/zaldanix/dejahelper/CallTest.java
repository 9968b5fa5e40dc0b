package com.zaldanix.dejahelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import androidx.startup.InitializationProvider;

import com.zaldanix.dejahelper.helpers.LocalSettings;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Call start and end, from the debug panel's buttons and from the phone's broadcasts. */
public class CallTest extends PhoneTestBase {
    private static final String TIME = "com.zaldanix.dejahelper.extra.TIME";

    private MainActivity clickWithNumber(MainActivity activity, String number, int button) {
        if (activity == null)
            activity = launch().get();
        ((EditText) activity.findViewById(R.id.editTextPhoneNumber)).setText(number);
        activity.findViewById(button).performClick();
        return activity;
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent phoneState(String state) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
    }

    @Test
    public void incomingCallStartSendsNumberNewestTimeAndCount() {
        addCall("5551234", 1000, 10);
        addCall("5551234", 2000, 20);
        addCall("5550000", 3000, 30);
        clickWithNumber(null, "5551234", R.id.buttonIncommingCallStart);
        Intent sent = nextActivity();
        assertEquals("com.zaldanix.clusbsync/com.zaldanix.clusbsync.activities.other.DejaHelperActivity", sent.getComponent().flattenToString());
        assertEquals("com.zaldanix.clusbsync.action.INCOMMING_CALL_START", sent.getAction());
        assertEquals("5551234", sent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
        assertEquals(2000, sent.getLongExtra(TIME, -1));
        assertEquals(2, sent.getIntExtra("com.zaldanix.dejahelper.extra.COUNT", -1));

        clickWithNumber(null, "", R.id.buttonIncommingCallStart);
        assertNull(nextActivity());

        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        sent = nextActivity();
        assertEquals("com.zaldanix.clusbsync.action.INCOMMING_CALL_START", sent.getAction());
        assertEquals("Unknown", sent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
    }

    @Test
    public void outgoingCallStartSendsNumber() {
        clickWithNumber(null, "5552222", R.id.buttonOutgoingCallStart);
        Intent sent = nextActivity();
        assertEquals("com.zaldanix.clusbsync.action.OUTGOING_CALL_START", sent.getAction());
        assertEquals("5552222", sent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));

        broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5553333"));
        assertEquals("5553333", nextActivity().getStringExtra(Intent.EXTRA_PHONE_NUMBER));
    }

    @Test
    public void callEndNotifiesWithTheCallLogsTimeAndDuration() {
        addCall("5551234", 4000, 42);
        MainActivity activity = clickWithNumber(null, "(555) 1234", R.id.buttonIncommingCallStart);
        clickWithNumber(activity, "", R.id.buttonCallEnd);
        Intent end = callNotificationIntent();
        assertEquals("com.zaldanix.clusbsync.action.CALL_END", end.getAction());
        assertEquals("(555) 1234", end.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
        assertEquals(4000, end.getLongExtra(TIME, -1));
        assertEquals(42, end.getIntExtra("com.zaldanix.dejahelper.extra.DURATION", -1));
        assertTrue(end.getBooleanExtra("com.zaldanix.dejahelper.extra.INCOMING", false));
        assertFalse(end.getBooleanExtra("com.zaldanix.dejahelper.extra.OUTGOING", true));
    }

    @Test
    public void idleBroadcastEndsOnlyAStartedCallAndHonoursCallNotifications() {
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
        assertNull(callNotificationIntent());
        assertNull(nextActivity());

        LocalSettings.setLocalSetting(app, "callNotifications", false);
        broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5553333"));
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
        assertNull(callNotificationIntent());

        LocalSettings.setLocalSetting(app, "callNotifications", true);
        broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5553333"));
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
        assertTrue(callNotificationIntent().getBooleanExtra("com.zaldanix.dejahelper.extra.OUTGOING", false));
    }

    @Test
    public void callEndWithCallLogSyncRunsTheWorkerThenSendsCallLog() throws Exception {
        Robolectric.setupContentProvider(InitializationProvider.class, "com.zaldanix.dejahelper.androidx-startup");
        LocalSettings.setLocalSetting(app, "syncCallLog", true);
        addCall("5551234", 4000, 42);
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5551234"));
        nextActivity();
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
        Intent sent = await(this::callNotificationIntent);
        assertEquals("com.zaldanix.clusbsync.action.CALL_LOG", sent.getAction());
        assertTrue(sent.getBooleanExtra("com.zaldanix.dejahelper.extra.CALL_FINISHED", false));
        assertEquals("5551234", query(sharedDatabase(), "SELECT number FROM CallInfo"));
    }
}
