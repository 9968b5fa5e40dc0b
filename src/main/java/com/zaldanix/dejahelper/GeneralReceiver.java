package com.zaldanix.dejahelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.zaldanix.dejahelper.helpers.DejaHelper;
import com.zaldanix.dejahelper.helpers.Log;

/**
 * Turns phone-state and outgoing-call broadcasts into DejaHelper call-start and call-end messages.
 */
public class GeneralReceiver extends BroadcastReceiver
{
    private static final String TAG = "GeneralReceiver";
 
    public GeneralReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            String strAction = intent.getAction();
            if(strAction!=null && strAction.length()>0)
            {
                // Actions are compared case-insensitively; any other action is ignored.
                if(strAction.equalsIgnoreCase("android.intent.action.PHONE_STATE"))
                {
                    onPhoneStateChanged(context, intent);
                }
                else if(strAction.equalsIgnoreCase("android.intent.action.NEW_OUTGOING_CALL"))
                {
                    onNewOutgoingCall(context, intent);
                }
            }
        }
        catch(Exception e)
        {
            // Exceptions are only logged so a bad broadcast cannot crash the receiver.
            Log.e(TAG, "onReceive()", e);
        }
    }

    protected void onPhoneStateChanged(Context context, Intent intent)
    {
        Log.logIntent(intent, TAG + ".onPhoneStateChanged()");
        String strState;
        String strPhone;

        strState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        strPhone = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        Log.d(TAG, "State = " + strState);
        Log.d(TAG, "Phone = " + strPhone);

        // A missing or empty incoming number is sent as "Unknown".
        if(strPhone==null || strPhone.length()==0)
        {
            Log.d(TAG, "Using 'Unknown' for phone number");
            strPhone = "Unknown";
        }
        
        // Only RINGING and IDLE send messages; any other state, such as OFFHOOK, is logged and
        // dropped.
        if(strState.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING))
        {
            DejaHelper.sendIncommingCallStart(context, strPhone);
        }
        else if(strState.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE))
        {
            DejaHelper.sendCallEnd(context);
        }
        else
        {
            Log.d(TAG, "Ignoring state: " + strState);
        }
    }
    
    private void onNewOutgoingCall(Context context, Intent intent)
    {
        Log.logIntent(intent, TAG + ".onNewOutgoingCall()");
        
        // The outgoing number is passed as-is, with no "Unknown" substitution, so it may be null.
        String strPhone = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        
        DejaHelper.sendOutgoingCallStart(context, strPhone);
    }
}
