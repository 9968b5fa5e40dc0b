/*
 * Bridges phone events to an external companion activity by sending explicit intents, and applies
 * settings and scan requests that the companion sends back. The static send methods each build an
 * intent aimed at one fixed package and activity and pass it to sendIntent. On Android 10 and
 * later, call-log and call-end intents are instead wrapped in a tapped notification. Call start
 * and end share state through LocalSettings: a start method records the number and start time, and
 * sendCallEnd reads and clears them. Incoming requests reach an instance through onHandleIntent,
 * which dispatches on the action to settings, SMS-scan or call-log-scan handlers that use the
 * stored context.
 */
package com.zaldanix.dejahelper.helpers;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.zaldanix.dejahelper.App;
import com.zaldanix.dejahelper.CallInfoService;
import com.zaldanix.dejahelper.CallInfoWorker;
import com.zaldanix.dejahelper.MainActivity;
import com.zaldanix.dejahelper.R;
import com.zaldanix.dejahelper.SmsService;

import java.util.ArrayList;

public class DejaHelper
{
	/** Log tag. */
	private static final String TAG = "DejaHelper";
	
    /**
     * Target package of every outgoing intent; together with ClassName it forms the explicit
     * component set on each one.
     */
    private static String PackageName = "com.zaldanix.clusbsync";
    private static String ClassName = "com.zaldanix.clusbsync.activities.other.DejaHelperActivity";

    /**
     * Fixed id for the call-completed notification, so each new notification replaces the previous
     * one instead of stacking.
     */
    public final static int NOTIFICATION_ID = 87338568;
    
    // Incoming actions.
    private static final String ACTION_UPDATE_SETTINGS 		 = "com.zaldanix.dejahelper.action.UPDATE_SETTINGS";
    private static final String ACTION_SCAN_SMS_FOR_HISTORY  = "com.zaldanix.dejahelper.action.SCAN_SMS_FOR_HISTORY";
    private static final String ACTION_SCAN_CALL_LOG  		 = "com.zaldanix.dejahelper.action.SCAN_CALL_LOG";
    
    // Outgoing actions.
    private static final String ACTION_SMS_HISTORY_DATA      = "com.zaldanix.clusbsync.action.SMS_HISTORY_DATA";
    private static final String ACTION_CALL_LOG  		     = "com.zaldanix.clusbsync.action.CALL_LOG";
	private static final String ACTION_CALL_END				 = "com.zaldanix.clusbsync.action.CALL_END";
	private static final String ACTION_SMS_RECEIVED		     = "com.zaldanix.clusbsync.action.SMS_RECEIVED";
	private static final String ACTION_INCOMMING_CALL_START  = "com.zaldanix.clusbsync.action.INCOMMING_CALL_START";
	private static final String ACTION_OUTGOING_CALL_START   = "com.zaldanix.clusbsync.action.OUTGOING_CALL_START";
	private static final String ACTION_PERMISSION_INFO   	 = "com.zaldanix.clusbsync.action.PERMISSION_INFO";
	    
    private static final String EXTRA_PARAM1 = "com.zaldanix.dejahelper.extra.PARAM1";
    private static final String EXTRA_PARAM2 = "com.zaldanix.dejahelper.extra.PARAM2";
    public  static final String EXTRA_PARAM_MANUAL   		= "com.zaldanix.dejahelper.extra.MANUAL";
    public  static final String EXTRA_PARAM_TIME     		= "com.zaldanix.dejahelper.extra.TIME";
    public  static final String EXTRA_PARAM_TIME2    		= "com.zaldanix.dejahelper.extra.TIME2";
    public  static final String EXTRA_PARAM_COUNT    		= "com.zaldanix.dejahelper.extra.COUNT";
    public  static final String EXTRA_PARAM_OUTGOING  		= "com.zaldanix.dejahelper.extra.OUTGOING";
    public  static final String EXTRA_PARAM_INCOMING  		= "com.zaldanix.dejahelper.extra.INCOMING";
    public  static final String EXTRA_PARAM_CALL_FINISHED 	= "com.zaldanix.dejahelper.extra.CALL_FINISHED";
    public  static final String EXTRA_PARAM_CALL_NOTIFICATIONS	  = "com.zaldanix.dejahelper.extra.CALL_NOTIFICATIONS";
    /**
     * Carries the call length in whole seconds on the call-end intent.
     */
    private static final String EXTRA_PARAM_DURATION_SECONDS	  = "com.zaldanix.dejahelper.extra.DURATION";
    public  static final String EXTRA_PARAM_SYNC_CALL_LOG		  = "com.zaldanix.dejahelper.extra.SYNC_CALL_LOG";
    private static final String EXTRA_PARAM_LOGGING					= "com.zaldanix.dejahelper.extra.LOGGING";
    private static final String EXTRA_PARAM_PERMISSIONS 			= "com.zaldanix.dejahelper.extra.PERMISSIONS";


	/** CallInfo.  Info stored for each call. */
	public static class CallInfo
	{
		/** The phone number of the call. */
		public String Number = null;
		
		/** The call time. */
		public long Time = 0;
		
		/** The call duration. */
		public int DurationSeconds = 0;
	}

	/**
	 * Context used by the instance handlers; onUpdateSettings casts it to MainActivity to request
	 * permissions and to finish, so it is expected to be that activity there.
	 */
	private Context m_context;
	
	public DejaHelper(Context context) 
	{
		m_context = context;
	}
	
	/** Send an intent. */
	private static void sendIntent(Context context, Intent it)
	{
		// Any failure to start the target, for example when no matching activity is installed, is
		// logged and swallowed, so callers never see an exception from here.
		try
		{
			// FLAG_ACTIVITY_NEW_TASK is required when not calling startActivity() from an activity context.
			// FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the target activity to the top.
			// FLAG_ACTIVITY_NO_ANIMATION suppresses the transition animation.
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);

			Log.logIntent(it, "DejaHelper.sendIntent()");
			context.startActivity(it);
			Log.d(TAG, "sendIntent() completed");
		}
		catch(Exception ex)
		{
			Log.e(TAG, "sendIntent()", ex);
		}
	}
	
	/** Send a SMS history data to DejaOffice. */
	public static void sendSMSHistoryData(Context context)
	{
		// The line number is optional: it stays null when READ_PHONE_STATE is not granted or the
		// lookup throws, and the intent then carries a null extra.
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String strPhoneNumber = null;

		Log.d(TAG, "sendSMSHistoryData()");
		try
		{
			if(App.hasPermission(context, Manifest.permission.READ_PHONE_STATE))
				strPhoneNumber = telephonyManager.getLine1Number();
		}
		catch(SecurityException ex){Log.e(TAG, "sendSMSHistoryData() failed to retrieve phone number", ex);}
		
		// The intent is built by App.getSharedFileIntent around the helper's local database file,
		// so the receiver gets access to the stored history rather than inline data.
		Intent it = App.getSharedFileIntent(context, context.getDatabasePath("dejahelper.db"), null);
		it.setComponent(new ComponentName(PackageName, ClassName));
		it.setAction(ACTION_SMS_HISTORY_DATA);
		it.putExtra(Intent.EXTRA_PHONE_NUMBER, strPhoneNumber);
		sendIntent(context, it);
	}

	/** Send call log data to DejaOffice. */
	public static void sendCallLogData(Context context, boolean bCheckDejaNotify)
	{
		Intent it = App.getSharedFileIntent(context, context.getDatabasePath("dejahelper.db"), null);
		it.setComponent(new ComponentName(PackageName, ClassName));
		it.setAction(ACTION_CALL_LOG);
		// The call-finished flag is added only on request; without it the receiver just gets the
		// call log.
		if(bCheckDejaNotify)
			it.putExtra(EXTRA_PARAM_CALL_FINISHED, true);
		
		// From Android 10, apps in the background are limited in starting activities, so the
		// intent is posted behind a notification the user taps; older versions launch it directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			createCallCompletedNotification(context, it);
		else
			sendIntent(context, it);
	}

	/** Send incoming call start data to DejaOffice. */
	public static void sendIncommingCallStart(Context context, String strPhoneNumber)
	{
		// A missing or empty number sends nothing and leaves the stored call state untouched, so a
		// later sendCallEnd does not treat this as a tracked incoming call.
		if (strPhoneNumber == null || strPhoneNumber.length() == 0)
		{
			Log.d(TAG, "sendIncommingCallStart() No phone number, skipping");
			return;
		}

		Log.d(TAG, "sendIncommingCallStart(" + strPhoneNumber + ")");
		// The number and start time saved here are read back and cleared by sendCallEnd to fill in
		// the duration and direction when the call ends.
		LocalSettings.setLocalSetting(context, "lastIncommingCall", strPhoneNumber);
		LocalSettings.setLocalSetting(context, "lastCallStartTime", System.currentTimeMillis());

		long lCallTime = 0;
		int count = 0;
		Cursor cursor = null;

		try
		{
			// Looks up earlier calls with exactly this number, newest first, so the first row is
			// the most recent prior call.
			cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
					new String[] {CallLog.Calls.DATE},
					CallLog.Calls.NUMBER + "=?",
					new String[] { strPhoneNumber },
					CallLog.Calls.DATE + " DESC");

			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					// TIME becomes the date of the latest logged call and COUNT the number of
					// logged calls with that number; both stay 0 if there are none or the query
					// fails.
					lCallTime = cursor.getLong(0);
					count = cursor.getCount();
				}
			}
		}
		catch(Exception ex) {Log.e(TAG, "sendIncommingCallStart()", ex);}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		// Send intent
		Intent it = new Intent();
		it.setComponent(new ComponentName(PackageName, ClassName));
		it.setAction(ACTION_INCOMMING_CALL_START);
		it.putExtra(Intent.EXTRA_PHONE_NUMBER, strPhoneNumber);
		it.putExtra(EXTRA_PARAM_TIME, lCallTime);
		it.putExtra(EXTRA_PARAM_COUNT, count);
		sendIntent(context, it);
	}

	/** Send outgoing call start data to DejaOffice. */
	public static void sendOutgoingCallStart(Context context, String strPhoneNumber)
	{
		// An empty number returns silently, so no outgoing state is stored.
		if (strPhoneNumber == null || strPhoneNumber.length() == 0)
			return;  // skip intent

		Log.d(TAG, "sendOutgoingCallStart()");
		LocalSettings.setLocalSetting(context, "lastOutgoingCall", strPhoneNumber);
		LocalSettings.setLocalSetting(context, "lastCallStartTime", System.currentTimeMillis());

		Intent it = new Intent();
		it.setComponent(new ComponentName(PackageName, ClassName));
		it.setAction(ACTION_OUTGOING_CALL_START);
		it.putExtra(Intent.EXTRA_PHONE_NUMBER, strPhoneNumber);
		sendIntent(context, it);
	}

	/** Send call end data to DejaOffice. */
	public static void sendCallEnd(Context context)
	{
		// An incoming number takes priority: the outgoing slot is only checked when no incoming
		// number is stored, so exactly one of the two direction flags can be true.
		String strPhoneNumber = LocalSettings.getLocalSettingStr(context, "lastIncommingCall");
		boolean bIncomming = false;
		boolean bOutgoing  = false;
		CallInfo callInfo = null;
		long lStartTime   = 0;
		long lEndTime = 0;
		
		if(strPhoneNumber != null && strPhoneNumber.length() > 0)
			bIncomming = true;
		else
		{
			strPhoneNumber = LocalSettings.getLocalSettingStr(context, "lastOutgoingCall");
			if(strPhoneNumber != null && strPhoneNumber.length() > 0)
				bOutgoing = true;
		}
		
		// With no stored number from either start method there is no tracked call, and nothing is
		// sent.
		if (strPhoneNumber == null || strPhoneNumber.length() == 0)
			return;

		Log.d(TAG, "sendCallEnd()");
		lStartTime = LocalSettings.getLocalSettingLong(context, "lastCallStartTime");
		lEndTime   = System.currentTimeMillis();
		// All three keys are cleared before sending, so a repeated call-end event finds no number
		// and returns early.
		LocalSettings.clearLocalSetting(context, "lastIncommingCall");
		LocalSettings.clearLocalSetting(context, "lastOutgoingCall");
		LocalSettings.clearLocalSetting(context, "lastCallStartTime");

		if (strPhoneNumber != null && strPhoneNumber.length() > 0)
			callInfo = getLastCallInfo(context, strPhoneNumber);
		
		if (callInfo == null)
			callInfo = new CallInfo();

		// getLastCallInfo reports -1 when the log has no row, which falls back to wall-clock time;
		// for example a start of 1,000,000 ms and an end of 1,065,000 ms gives (1,065,000 -
		// 1,000,000) / 1000 = 65 seconds.
		if (callInfo.DurationSeconds <= 0)
			callInfo.DurationSeconds = (int)((lEndTime - lStartTime) / 1000);

		if (callInfo.Number == null)
			callInfo.Number = strPhoneNumber;
		
		// A Time of 0 means no log row was found, so the start time stored by the start method is
		// used instead.
		if (callInfo.Time == 0)
			callInfo.Time = lStartTime;
		
		Intent it = new Intent();
		it.setComponent(new ComponentName(PackageName, ClassName));
		it.setAction(ACTION_CALL_END);

		if(callInfo != null)
		{
			// The number sent is the stored one, not the digits-only form used for the log lookup.
			it.putExtra(Intent.EXTRA_PHONE_NUMBER, strPhoneNumber);
			it.putExtra(EXTRA_PARAM_TIME, callInfo.Time);
			it.putExtra(EXTRA_PARAM_DURATION_SECONDS, callInfo.DurationSeconds);
			it.putExtra(EXTRA_PARAM_INCOMING, bIncomming);
			it.putExtra(EXTRA_PARAM_OUTGOING, bOutgoing);
		}
		
		// When call-log sync is on, the call-end intent is not delivered at all; a CallInfoWorker
		// run is started instead, and the notification or direct launch happens only when sync is
		// off.
		if (LocalSettings.getLocalSetting(context, "syncCallLog", false))
		{
			CallInfoWorker.startWorker(context, 0, 0, true);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			createCallCompletedNotification(context, it);
		else
			sendIntent(context, it);
	}

	/** Send an SMS received to DejaOffice. */
	public static void sendSMSReceived(Context context)
	{
		Log.d(TAG, "sendSMSReceived()");
		Intent it = new Intent();
		it.setComponent(new ComponentName(PackageName, ClassName));
		it.setAction(ACTION_SMS_RECEIVED);
		sendIntent(context, it);
	}

	/** Send a permission info to DejaOffice. */
	public static void sendPermissionInfo(Context context)
	{
		Log.d(TAG, "sendPermissionInfo()");
		Intent it = new Intent();
		it.setComponent(new ComponentName(PackageName, ClassName));
		it.setAction(ACTION_PERMISSION_INFO);
		ArrayList<String> arrayPermissions = new ArrayList<>();

		try
		{
			// Reports only the manifest-requested permissions that are currently granted; if the
			// package lookup fails the receiver gets an empty array rather than no extra.
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions != null)
			{
				for (String permission : info.requestedPermissions)
				{
					if (App.hasPermission(context, permission))
						arrayPermissions.add(permission);
				}
			}
		}
		catch(Exception ex) {Log.e(TAG, "sendPermissionInfo()", ex);}

		it.putExtra(EXTRA_PARAM_PERMISSIONS, arrayPermissions.toArray(new String[arrayPermissions.size()]));
		sendIntent(context, it);
	}

    /** Handle an incoming action intent. */
    public void onHandleIntent(Intent intent)
    {
        // A null intent or an unrecognised action is ignored without logging.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_UPDATE_SETTINGS.equals(action))
            {
               onUpdateSettings(intent);
            }
			else if (ACTION_SCAN_SMS_FOR_HISTORY.equals(action))
			{
				onScanSMSForHistory(intent);
			}
			else if (ACTION_SCAN_CALL_LOG.equals(action))
			{
				onScanCallLog(intent);
			}
        }
    }
    
    private Context getContext()
    {
    	return m_context;
    }

	private void onUpdateSettings(Intent intent)
	{
		Log.d(TAG, "onUpdateSettings()");

		if(intent != null)
		{
			if (intent.hasExtra(EXTRA_PARAM_LOGGING))
			{
				boolean bSetting = intent.getBooleanExtra(EXTRA_PARAM_LOGGING, false);
				// Logging is initialised only on the transition from off to on, so a repeated
				// enable does not re-run Log.init.
				if (!Log.isEnabled() && bSetting)
					Log.init(getContext());

				// While a loggingUntil deadline is still in the future, logging is forced on even
				// if the intent asks to disable it.
				long loggingUntilMS = LocalSettings.getLocalSetting(getContext(), "loggingUntil", 0L);
				if(loggingUntilMS >= System.currentTimeMillis())
					bSetting= true;  // Do not turn off if we are detecting enabled setting

				Log.setEnabled(bSetting);
 			}

			// Logged after the logging switch is applied, so an enable request is itself captured
			// in the log.
			Log.logIntent(intent, "DejaHelper.onUpdateSettings()");

			String[] permissions = intent.getStringArrayExtra(EXTRA_PARAM_PERMISSIONS);

			// Ask for permissions after turing on logging so we get logs of this as well
			Context context = getContext();
			// The incoming permission list is copied so POST_NOTIFICATIONS can be appended once
			// without duplicating it if the sender already included it.
			ArrayList<String> arrayPermissions = new ArrayList<String>();

			// First add all the permissions
			if (permissions != null)
				for (String permission : permissions)
					arrayPermissions.add(permission);

			// Add the new NOTIFICATION permission
			if(!arrayPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
				arrayPermissions.add(Manifest.permission.POST_NOTIFICATIONS);

			// Because POST_NOTIFICATIONS is always appended, the array holds at least one entry at
			// this point.
			permissions = arrayPermissions.toArray(new String[arrayPermissions.size()]);
			if (permissions != null && permissions.length > 0)
			{
				// Permissions can only be requested through the activity; both the grant and the
				// deny callbacks finish it, so the activity closes whichever way the user answers.
				if (context instanceof MainActivity)
				{
					// After the permission is either granted or denied, close this app
					((MainActivity)context).requestPermission(permissions, new Runnable()
					{
						@Override
						public void run()
						{
							((MainActivity)getContext()).finish();
						}
					}, new Runnable()
					{
						@Override
						public void run()
						{
							((MainActivity)getContext()).finish();
						}
					});
				}
			}
			else
			{
				((MainActivity)getContext()).finish();
			}

			// The notification and sync settings below are stored whether or not a permission
			// request was started; an absent extra leaves the stored value unchanged, and the
			// defaults of true only matter if the extra holds no boolean.
			if (intent.hasExtra(EXTRA_PARAM_CALL_NOTIFICATIONS))
			{
				boolean bSetting = intent.getBooleanExtra(EXTRA_PARAM_CALL_NOTIFICATIONS, true);
				LocalSettings.setLocalSetting(context, "callNotifications", bSetting);
				Log.d(TAG, "Setting CallNotification setting to " + bSetting);
			}

			if (intent.hasExtra(EXTRA_PARAM_SYNC_CALL_LOG))
			{
				boolean bSetting = intent.getBooleanExtra(EXTRA_PARAM_SYNC_CALL_LOG, true);
				LocalSettings.setLocalSetting(context, "syncCallLog", bSetting);
				Log.d(TAG, "Setting SYNC_CALL_LOG setting to " + bSetting);
			}
		}
	}

    /**
     * A sync starts only when SmsMmsHelper reports changes since TIME or the request is marked
     * manual; the sync starts from TIME2 when it is non-zero, otherwise from TIME, so TIME=500
     * with TIME2=0 syncs from 500.
     */
    private void onScanSMSForHistory(Intent intent)
    {
		Log.d(TAG, "onScanSMSForHistory()");
		if (intent != null)
		{
			long lTime1 = 0;
			long lTime2 = 0;
			boolean bManual = false;
			
			if(intent.hasExtra(EXTRA_PARAM_TIME))
				lTime1 = intent.getLongExtra(EXTRA_PARAM_TIME, 0);
			
			if(intent.hasExtra(EXTRA_PARAM_TIME2))
				lTime2 = intent.getLongExtra(EXTRA_PARAM_TIME2, 0);
				
			if(intent.hasExtra(EXTRA_PARAM_MANUAL))
				bManual = intent.getBooleanExtra(EXTRA_PARAM_MANUAL, false);
			
			if(SmsMmsHelper.hasChanged(getContext(), lTime1) || bManual)
				SmsService.startSync(getContext(), (lTime2 != 0) ? lTime2 : lTime1);
		}    	
    }
    
    /**
     * Reads the same TIME, TIME2 and MANUAL extras as the SMS scan, plus a COUNT value read as a
     * long.
     */
    private void onScanCallLog(Intent intent)
    {
		Log.d(TAG, "onScanCallLog()");
		if (intent != null)
		{
			long lTime1 = 0;
			long lTime2 = 0;
			long count = 0;
			boolean bManual = false;
			
			if(intent.hasExtra(EXTRA_PARAM_TIME))
				lTime1 = intent.getLongExtra(EXTRA_PARAM_TIME, 0);
			
			if(intent.hasExtra(EXTRA_PARAM_TIME2))
				lTime2 = intent.getLongExtra(EXTRA_PARAM_TIME2, 0);
				
			if(intent.hasExtra(EXTRA_PARAM_MANUAL))
				bManual = intent.getBooleanExtra(EXTRA_PARAM_MANUAL, false);

			if(intent.hasExtra(EXTRA_PARAM_COUNT))
				count = intent.getLongExtra(EXTRA_PARAM_COUNT, 0);

			// The call log is checked for changes since TIME, with the same start-time rule as the
			// SMS scan. COUNT is passed through to the call-log sync unchanged.
			if(CallInfoHelper.hasChanged(getContext(), lTime1) || bManual)
				CallInfoService.startSync(getContext(), (lTime2 != 0) ? lTime2 : lTime1, count);
		}    	
    }

	/** Return the last call information for the given number. */
	private static CallInfo getLastCallInfo(Context context, String strNumber)
	{
		Log.d(TAG, "getLastCallInfo()");
		Cursor cursor = null;
		String[] arrayProjection = new String[]{CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION};
		CallInfo callInfo = new CallInfo();
		int iDurationSeconds = -1;
		long lTime = 0;
		
		try
		{
			// The log is queried with a digits-only form of the number, so "+1 (555) 010-2000" is
			// matched as "15550102000".
			String strPhoneNumberFiltered = "";

			// Need just numbers
			int iLen = strNumber.length();
			for (int i = 0; i < iLen; i++)
			{
				if (strNumber.charAt(i) >= '0' && strNumber.charAt(i) <= '9')
					strPhoneNumberFiltered += strNumber.charAt(i);
			}

			cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
					arrayProjection,
					CallLog.Calls.NUMBER + "=?",
					new String[] {strPhoneNumberFiltered},
					CallLog.Calls.DATE + " DESC");
			
			if(cursor != null)
			{
				if(cursor.moveToFirst())
				{
					// Only the newest row is read, since results are sorted by date descending;
					// duration comes from column 2 and date from column 1 of the projection.
					iDurationSeconds = cursor.getInt(2);
					lTime = cursor.getLong(1);
				}
				
				cursor.close();
			}
			Log.d(TAG, "getLastCallInfo(" + strNumber + ") " + iDurationSeconds + " seconds");
		}
		catch(Exception ex) {Log.e(TAG, "getLastCallInfo(" + strNumber + ")", ex);}
		
		// Use what we have or set defaults
		callInfo.Number = strNumber;
		callInfo.DurationSeconds = iDurationSeconds;
		callInfo.Time = lTime;
		return callInfo;
	}

	/** Email the log file to support. */
	public static void emailLog(Context context)
	{
		// The log file is shared as CSV through App.getSharedFileIntent; if that returns null,
		// nothing is launched.
		Intent intent = App.getSharedFileIntent(context, Log.getLogFile(), "text/csv");
		if(intent != null)
		{
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@helpdesk.example"});
			intent.putExtra(Intent.EXTRA_TEXT, "Log for " + context.getString(R.string.app_name));
			intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " Log");

			context.startActivity(intent);
		}
	}

	/** Startup an instance in the foreground that will wait for response from DejaOffice and then close itself. */
	private static void startActivityForSendingResponses(Context context)
	{
		// Has an effect only from Android 10; on older versions it returns at once.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			return;   // only needed for sdk 29+

		try
		{
			Log.d(TAG, "startActivityForSendingResponses()");

			Intent intent = new Intent(context, MainActivity.class);
			// This extra marks the launched instance so closeActivityForSendingResponses can later
			// tell it apart from one the user opened.
			intent.putExtra("extraCloseOnCallEnd", true);

			intent.setAction(Intent.ACTION_MAIN);
			// NEW_TASK is needed because the context may not be an activity; RETAIN_IN_RECENTS
			// keeps the task listed in recents after the activity finishes.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RETAIN_IN_RECENTS);

			context.startActivity(intent);
		}
		catch(Exception ex){Log.e(TAG, "startActivityForSendingResponses()", ex);}
	}

	/** Close the main instance if it exists and was launched by call end. */
	private static void closeActivityForSendingResponses(Context context)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			return;   // only needed for sdk 29+

		try
		{
			Log.d(TAG, "closeActivityForSendingResponses()");

			// Only an instance flagged as launched for call-end responses is finished; an instance
			// the user opened is left running.
			if (MainActivity.Instance != null)
			{
				if (MainActivity.Instance.isCloseOnCallEnd())
				{
					Log.d(TAG, "closeActivityForSendingResponses() Closing main instance");
					MainActivity.Instance.finish();
				}
				else
					Log.d(TAG, "closeActivityForSendingResponses() Main instance was not launched by startActivityForSendingResponses()");
			}
			else
				Log.d(TAG, "closeActivityForSendingResponses() No main instance running");
		}
		catch(Exception ex){Log.e(TAG, "closeActivityForSendingResponses()", ex);}
	}

	/* Create a notification requesting user to open activity and complete adding journal. */
	private static void createCallCompletedNotification(Context context, Intent intent)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
		{
			Log.d(TAG, "createCallCompletedNotifcation() Only used on sdk 29+, ignoring");
			return;
		}

		// Returns without posting when the stored callNotifications setting is off, so with it
		// disabled the call-log and call-end data are not delivered on Android 10 and later.
		boolean callNotifications = LocalSettings.getLocalSettingsBoolean(context, "callNotifications");
		Log.d(TAG, "createCallCompletedNotification() CallNotifications=" + callNotifications);

		if (!callNotifications)
		{
			Log.d(TAG, "createCallCompletedNotification() Ignoring, DejaOffice settings do not have journal/add contact option enabled");
			return;
		}

		try
		{
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			if (notificationManager != null)
			{
				// The channel is created on every call; re-creating an existing channel with the
				// same id does not reset settings the user has changed.
				NotificationChannel channel = new NotificationChannel(
						"DejaHelperCall",
						context.getString(R.string.add_journal_to_dejaoffice),
						NotificationManager.IMPORTANCE_LOW);

				notificationManager.createNotificationChannel(channel);
			}

			// CANCEL_CURRENT replaces any earlier pending intent with request code 0, so tapping
			// the notification launches the latest call data; IMMUTABLE stops other apps from
			// changing the wrapped intent.
			PendingIntent pendingIntentLaunchMainActivity= PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

			// The channel id must match the one created above; auto-cancel removes the
			// notification once tapped, and the fixed NOTIFICATION_ID replaces any older one still
			// showing.
			Notification notification = new Notification.Builder(context, "DejaHelperCall")
					.setContentTitle(context.getText(R.string.app_name))
					.setContentText(context.getString(R.string.add_journal_to_dejaoffice))
					.setSmallIcon(R.drawable.icon_newinterface)
					.setContentIntent(pendingIntentLaunchMainActivity)
					.setTicker(context.getString(R.string.app_name))
					.setChannelId("DejaHelperCall")
					.setCategory(Notification.CATEGORY_PROGRESS)
					.setAutoCancel(true)
					.build();
			notificationManager.notify(NOTIFICATION_ID, notification);
		}
		catch (Exception ex){ Log.e(TAG, "createCallCompletedNotification()", ex); }
	}
}
