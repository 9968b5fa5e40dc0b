/*
 * Main screen of the helper. It hands any non-launcher intent to DejaHelper and then closes,
 * offers a hidden debug panel whose buttons send call start/end events or start SMS and call-log
 * syncs, and lets the user turn file logging on until a stored cutoff or email the log. Permission
 * requests keep a map from generated request codes to success and failure runnables, which
 * onRequestPermissionsResult uses to run the matching callback. The static Instance field points
 * at this activity only while it is created, resumed or handling a new intent, and is cleared on
 * pause, stop and destroy.
 */
package com.zaldanix.dejahelper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.zaldanix.dejahelper.helpers.DejaHelper;
import com.zaldanix.dejahelper.helpers.LocalSettings;
import com.zaldanix.dejahelper.helpers.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class MainActivity extends AppCompatActivity {
    /**
     * Tag passed to every Log call made by this class.
     */
    private static final String TAG = "MainActivity";

    /**
     * The instance of this class, or null if it isn't running
     */
    public static MainActivity Instance = null;

    /**
     * Intent extra key to have the activity run for a bit to just send the phone ending message
     * then close itself
     */
    public static final String EXTRA_CLOSE_ON_CALL_END = "extraCloseOnCallEnd";

    /**
     * ID to be used in the permission callbcak
     */
    private int m_iPermissionCallbackID = 5000;

    /**
     * Hash that keeps track of all the permission callbacks
     */
    private HashMap<Integer, PermissionInfo> m_hashPermissionCallbacks = new HashMap<Integer, PermissionInfo>();

    /**
     * Handler we can use to help with scheduled events
     */
    private Handler m_handler = null;

    /**
     * Sets up logging, wires the buttons and decides from the launching intent whether to stay
     * open or act as a pass-through.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Instance = this;

        // Log must be initialised before the loggingUntil check and before any Log.d call below.
        Log.init(getContext());
        // Logging stays enabled across restarts only while the saved cutoff is still in the
        // future; a stored 0 (the default) never passes this test.
        if(LocalSettings.getLocalSetting(getContext(), "loggingUntil", 0l) > System.currentTimeMillis())
            Log.setEnabled(true);

        Log.d(TAG, "onCreate()");
        // The Handler is created on the UI thread, so work posted later by
        // postInvalidateOptionsMenu runs there.
        m_handler = new Handler();

        // A long press on the description shows or hides the debug panel and first refills the
        // phone-number field with the last saved debug number.
        findViewById(R.id.textViewDescription).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                String strTestNumber = LocalSettings.getLocalSetting(getContext(), "DebugPhoneNumber", null);
                if(strTestNumber != null)
                    ((EditText)findViewById(R.id.editTextPhoneNumber)).setText(strTestNumber);

                findViewById(R.id.linearLayoutDebug).setVisibility(findViewById(R.id.linearLayoutDebug).getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        findViewById(R.id.buttonIncommingCallStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonIncommingCallStart();
            }
        });

        findViewById(R.id.buttonOutgoingCallStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonOutgoingCallStart();
            }
        });

        findViewById(R.id.buttonCallEnd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonCallEnd();
            }
        });

        findViewById(R.id.buttonSendSMS).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonSendSMSData();
            }
        });

        findViewById(R.id.buttonSendCallLog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonSendCallLog();
            }
        });

        // Fills the version label once at startup from the package info.
        updateVersionText();

        Intent intent = getIntent();
        // Any action other than ACTION_MAIN is treated as a request for DejaHelper, and the
        // activity finishes right after handling it, so such launches never leave the screen open.
        if(Intent.ACTION_MAIN.equals(intent.getAction()) == false) {
            (new DejaHelper(this)).onHandleIntent(intent);
            Log.d(TAG, "onCreate() closing down, not ACTION_MAIN");
            finish();
        } else {
            Log.d(TAG, "onCreate() Running main activity");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the debug field on every pause, so onCreate's long-press handler can restore it
        // next time.
        LocalSettings.setLocalSetting(getContext(), "DebugPhoneNumber", getDebugPhoneNumber());
        // Clearing Instance here means code checking it sees null whenever the activity is not in
        // the foreground.
        Instance = null;
        Log.d(TAG, "onPause()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores Instance after onPause or onStop cleared it.
        Instance = this;
        Log.d(TAG, "onResume()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Instance = null;
        Log.d(TAG, "onStop()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Instance = null;
        Log.d(TAG, "onDestroy()");
    }

    /**
     * Only intents that carry a non-empty action are passed to DejaHelper; the activity stays open
     * either way.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent()");
        String action = intent.getAction();
        if(action != null && action.length() > 0) {
            (new DejaHelper(this)).onHandleIntent(intent);
        }
        Instance = this;
    }

    private void updateStatus(String status) {
        ((TextView)findViewById(R.id.textView)).setText(status);
    }

    /**
     * Debug button: shows a status line and sends an incoming-call start for the number typed in
     * the debug field.
     */
    protected void onButtonIncommingCallStart() {
        Log.d(TAG, "onButtonIncommingCallStart()");
        updateStatus("Sending Incomming Call Start");
        DejaHelper.sendIncommingCallStart(getContext(), getDebugPhoneNumber());
    }

    protected void onButtonOutgoingCallStart() {
        Log.d(TAG, "onButtonOutgoingCallStart()");
        updateStatus("Sending Outgoing Call Start");
        DejaHelper.sendOutgoingCallStart(getContext(), getDebugPhoneNumber());
    }

    /**
     * Sends a call-end event without a number, unlike the two start buttons.
     */
    protected void onButtonCallEnd() {
        Log.d(TAG, "onButtonCallEnd()");
        updateStatus("Sending Call End");
        DejaHelper.sendCallEnd(getContext());
    }

    /**
     * Requests an SMS sync with a last-sync time of 0.
     */
    private void onButtonSendSMSData() {
        Log.d(TAG, "onButtonSendSMSData()");
        updateStatus("Sending SMS data");
        SmsService.startSync(getContext(), 0l);
    }

    /**
     * Requests a call-log sync, passing 0 for both long arguments.
     */
    private void onButtonSendCallLog() {
        Log.d(TAG, "onButtonSendCallLog()");
        updateStatus("Sending Call Log data");
        CallInfoService.startSync(getContext(), 0l, 0l);
    }

    /**
     * Asks for all four phone, call-log and SMS permissions at once, with no callbacks.
     */
    public void requestPermissions() {
        ArrayList<String> listPermissions = new ArrayList<String>();
        listPermissions.add(Manifest.permission.PROCESS_OUTGOING_CALLS);
        listPermissions.add(Manifest.permission.READ_PHONE_STATE);
        listPermissions.add(Manifest.permission.READ_CALL_LOG);
        listPermissions.add(Manifest.permission.READ_SMS);
        requestPermission(listPermissions.toArray(new String[listPermissions.size()]), null, null);
    }

    /**
     * Request a permission, we call the onSuccess or onFailure runnable depending on if the permission
     * was available
     * @param arrayPermissions the array of permissions, usually android.Manifest.permission.
     * @param onSuccess the runnable to execute on success or if permission was already granted
     * @param onFailure the runnable to execute on failure, or request permission failed
     */
    public void requestPermission(String[] arrayPermissions, Runnable onSuccess, Runnable onFailure) {
        // An empty or null request is treated as already granted.
        if(arrayPermissions == null || arrayPermissions.length == 0) {
            if(onSuccess != null)
                onSuccess.run();
            return;
        }

        // Keeps only the permissions not yet granted, so the system dialog asks only for what is
        // missing.
        ArrayList<String> listPermissions = new ArrayList<String>();
        for (String permission : arrayPermissions) {
            if(App.hasPermission(getContext(), permission) == false)
                listPermissions.add(permission);
        }

        // If everything was already granted, onSuccess runs at once and no request code is used.
        if(listPermissions.size() == 0) {
            if(onSuccess != null)
                onSuccess.run();
            return;
        }

        PermissionInfo info = new PermissionInfo();
        // Request codes start at 5000 and increase by one per real request, so each pending
        // request maps to its own PermissionInfo.
        info.CallbackID = m_iPermissionCallbackID++;
        info.OnSuccess = onSuccess;
        info.OnFailure = onFailure;

        if(m_hashPermissionCallbacks != null)
            m_hashPermissionCallbacks.put(info.CallbackID, info);

        // If the system call throws, onFailure runs right away, since no result callback will
        // arrive for that code.
        try {
            requestPermission(this, listPermissions.toArray(new String[listPermissions.size()]), info.CallbackID);
        } catch(Exception ex) {
            Log.e(TAG, "requestPermission()", ex);
            if(onFailure != null)
                onFailure.run();
        }
    }

    /**
     * Runs the success or failure runnable registered under this request code; codes not in the
     * map are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(m_hashPermissionCallbacks == null || m_hashPermissionCallbacks.containsKey(requestCode) == false)
            return;
        PermissionInfo info = m_hashPermissionCallbacks.get(requestCode);
        if(info == null)
            return;

        // An empty grantResults array stays a failure; otherwise one denied permission makes the
        // whole request fail. For example, results granted, denied and granted give bAllGranted
        // false, so OnFailure runs.
        boolean bAllGranted = false;
        if(grantResults != null && grantResults.length > 0) {
            bAllGranted = true;
            for(int iResult : grantResults) {
                if (iResult != PackageManager.PERMISSION_GRANTED) {
                    bAllGranted = false;
                    break;
                }
            }
        }

        if(bAllGranted && info.OnSuccess != null)
            info.OnSuccess.run();
        else if(bAllGranted == false && info.OnFailure != null)
            info.OnFailure.run();
    }

    /**
     * Request a permission from the user
     * @param activity the activity to be used to request the permission
     * @param arrayPermissions an array of the permissions to request
     * @param iRequestCode the request code to be used in the onRequestPermissionsResult call back
     */
    public static void requestPermission(Activity activity, String[] arrayPermissions, int iRequestCode) {
        // Does nothing beyond logging when there is no activity or no permissions to ask for.
        if(activity == null) {
            Log.d(TAG, "requestPErmission() failed, invalid activity");
            return;
        }
        if(arrayPermissions == null || arrayPermissions.length == 0) {
            Log.d(TAG, "requestPermission() failed, blank permissions");
            return;
        }

        ActivityCompat.requestPermissions(activity, arrayPermissions, iRequestCode);
    }

    /**
     * Get the debugging phone number
     */
    private String getDebugPhoneNumber() {
        // Returns the text exactly as typed, possibly empty, with no validation.
        return ((EditText)findViewById(R.id.editTextPhoneNumber)).getText().toString();
    }

    /**
     * Update the version text to show the correct version information
     */
    private void updateVersionText() {
        TextView label = findViewById(R.id.textViewVersion);
        String strText = "";

        try {
            // The version string resource is used as a template: %1 becomes versionName and %2
            // becomes versionCode.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            strText = getString(R.string.version);
            strText = strText.replace("%1", pInfo.versionName);
            strText = strText.replace("%2", Integer.toString(pInfo.versionCode));
        } catch(Exception e) {
        }

        // If reading the package info or the string fails, the label is set to an empty string.
        label.setText(strText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);

        // The logging menu item's check mark mirrors the current Log state each time the menu is
        // built.
        MenuItem item = menu.findItem(R.id.menu_toggle_logging);
        if (item != null)
            item.setChecked(Log.isEnabled());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Local items are handled only when the superclass did not handle the item, and the
        // superclass result is what gets returned.
        boolean bResult = super.onOptionsItemSelected(item);
        if(bResult == false) {
            switch(item.getItemId()) {
                case R.id.menu_toggle_logging:
                    onToggleLogging();
                    break;

                case R.id.menu_email_log:
                    onEmailLog();
                    break;
            }
        }
        return bResult;
    }

    /**
     * Toggle whether or not logging is enabled
     */
    private void onToggleLogging() {
        // Flips logging. Turning it on clears the old log and stores a cutoff, and turning it off
        // stores 0 so onCreate will not re-enable it.
        final String loggingUntil;

        // The turning-off message is written only while logging is still on, before the flag
        // flips.
        if (Log.isEnabled())
            Log.d(TAG, "onToggleLogging() Turning off logging");

        Log.setEnabled(!Log.isEnabled());

        if(Log.isEnabled()) {
            Log.clear();

            // Keep logging until midnight, two days from now
            Calendar calendar = Calendar.getInstance();
            // The calendar is moved to today's midnight and then two days ahead. For example,
            // turning logging on at 15:00 gives a cutoff at 00:00 two days later, about 33 hours
            // away.
            calendar.set(Calendar.HOUR_OF_DAY,0);
            calendar.set(Calendar.MINUTE,0);
            calendar.set(Calendar.SECOND,0);
            calendar.set(Calendar.MILLISECOND,0);
            calendar.add(Calendar.DATE, 2);
            LocalSettings.setLocalSetting(getContext(), "loggingUntil", calendar.getTimeInMillis());
            loggingUntil = SimpleDateFormat.getDateTimeInstance().format(calendar.getTime());
        } else {
            LocalSettings.setLocalSetting(getContext(), "loggingUntil", 0l);
            loggingUntil = "";
        }

        // The menu rebuild is posted to the Handler so the check mark picks up the new state.
        postInvalidateOptionsMenu();
        Toast.makeText(getContext(),(Log.isEnabled()  ? R.string.logging_enabled : R.string.logging_disabled), Toast.LENGTH_SHORT).show();

        // The turning-on message is written after enabling and includes the formatted cutoff.
        if (Log.isEnabled())
            Log.d(TAG, "onToggleLogging() Turning on logging (until " + loggingUntil + ")");
    }

    private void postInvalidateOptionsMenu() {
        final AppCompatActivity activity = this;
        // m_handler is null before onCreate, and in that case nothing is posted.
        if (m_handler != null) {
            m_handler.post(new Runnable() {
                public void run() {
                    activity.invalidateOptionsMenu();
                }
            });
        }
    }

    private void onEmailLog() {
        // Emailing the log switches logging on if it was off and refreshes the menu, but stores no
        // loggingUntil cutoff.
        if(Log.isEnabled() == false) {
            Log.setEnabled(true);
            postInvalidateOptionsMenu();
        }

        Log.d(TAG, "onEmailLog()");
        DejaHelper.emailLog(getContext());
    }

    /**
     * Return true if the activity should automatically close when the call ends
     */
    public boolean isCloseOnCallEnd() {
        // Returns false when there is no intent or it lacks the extra; otherwise it returns the
        // extra's boolean value.
        Intent intent = getIntent();
        if(intent == null || intent.hasExtra(EXTRA_CLOSE_ON_CALL_END) == false)
            return false;

        return intent.getBooleanExtra(EXTRA_CLOSE_ON_CALL_END, false);
    }

    /**
     * Returns the activity itself, so every getContext call in this class uses the activity
     * context.
     */
    protected Context getContext(){
        return this;
    }

    /**
     * Class that contains the necessary information of functions to execute after a request
     * permission call
     */
    private static class PermissionInfo {
        /**
         * The callback id passed back from onRequestPermissionsResult to be used to determine if the
         * permission was granted or not
         */
        public int CallbackID = 0;

        /**
         * The runnable that will be executed if there was a success (or permission was already granted)
         */
        public Runnable OnSuccess = null;

        /**
         * The runnable that will be executed if there was a failure (or the request permission failed)
         */
        public Runnable OnFailure = null;
    }
}
