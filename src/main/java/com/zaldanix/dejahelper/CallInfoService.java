package com.zaldanix.dejahelper;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.ServiceCompat;

import com.zaldanix.dejahelper.helpers.CallInfoHelper;
import com.zaldanix.dejahelper.helpers.DejaHelper;
import com.zaldanix.dejahelper.helpers.Log;

/**
 * Runs one call-log sync on a background thread, in the foreground on API 26+, then stops itself.
 */
public class CallInfoService extends Service
{
    public static final String TAG = "CallInfoService";
    /**
     * Static so startSync can see whether a sync is running; cleared in onDestroy.
     */
    public static CallInfoService Instance = null;                  // Holds our current instance of the service
    /**
     * Blocks a second sync thread; cleared by the sync thread when it finishes.
     */
    private boolean m_bSyncing = false;                             // Set to true if we are in the middle of a sync

    private PowerManager.WakeLock m_cWakeLock = null;               // Used if we need to keep the phone awake during a long operation
    private Thread m_threadSync = null;

    // Notifications
    public static final int NOTIFICATION_ID = 8733252;
    public static final String CHANNEL_ID = "com.zaldanix.dejahelper.calllogservice";

    private boolean m_bChangesLastSync = false;                     // Used to record if anything changed last sync
    private Notification.Builder m_notificationForeground = null;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Instance = this;
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // stopService cancels the helper and joins the sync thread, so onDestroy waits for it.
        stopService();
        Instance = null;
        
        Log.d(TAG, "onDestroy() completed");
    }

    @Override
    public void onStart(Intent intent, int nStartId)
    {
        Log.d(TAG, "onStart()");
        super.onStart(intent, nStartId);
        Instance = this;
        handleCommand(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d(TAG, "onStartCommand()");
        Instance = this;
        handleCommand(intent);
        // If the process is killed, the system may restart the service with a null intent, which
        // handleCommand syncs with time 0 and count 0.
        return START_STICKY;
    }

    private void handleCommand(Intent intent)
    {
    	// Missing extras or a null intent give time 0, count 0 and not finished.
    	long lTime = 0;
    	if(intent!=null && intent.hasExtra("com.zaldanix.dejahelper.extra.TIME"))
    		lTime = intent.getLongExtra("com.zaldanix.dejahelper.extra.TIME", 0);

    	long lCount = 0;
    	if(intent!=null && intent.hasExtra("com.zaldanix.dejahelper.extra.COUNT"))
			lCount = intent.getLongExtra("com.zaldanix.dejahelper.extra.COUNT", 0);

    	boolean bCallFinished = false;
    	if(intent!=null && intent.hasExtra("com.zaldanix.dejahelper.extra.CALL_FINISHED"))
			bCallFinished = intent.getBooleanExtra("com.zaldanix.dejahelper.extra.CALL_FINISHED", false);
    	
        sync(lTime, lCount, bCallFinished);
    }
         
    private void sync(final long lastSyncTime, final long lCount, final boolean bCallFinished)
    {
        try
        {
            // After startForegroundService the service must enter the foreground promptly, so this
            // runs on every command, before the already-syncing check.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                beginForeground26();
            }
            
            // A command arriving during a sync only refreshes the foreground notification.
            if(m_bSyncing==false)
            {
                m_bSyncing = true;
                Log.d(TAG, "sync()");
                onSyncStart();
     
                // Get a power lock so we can sync even if the user puts the phone to sleep
                if(m_cWakeLock==null)
                {
                    PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
                    m_cWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.zaldanix.clusbsync.dejahelper:CLTag");
                    m_cWakeLock.acquire();
                }
                
                // Static listener, replaced on each sync, that feeds helper progress into the
                // notification.
                CallInfoHelper.m_listener = new CallInfoHelper.CallInfoProgressListener()
                {
					@Override
					public void onProgress(int nProgress, int nMax)
					{
						updateNotificationProgress(nProgress, nMax);
					}

					@Override
					public void onComplete()
					{
					}
				};
                
                // Create and start the sync database thread
                m_threadSync = new Thread()
                {
                    @Override
                    public void run()
                    {
						try
						{
							CallInfoHelper.sync(getContext(), lastSyncTime, lCount);
						}
                        catch(Exception e)
                        {
                            Log.e(TAG, "sync() synchronizeToDB()", e);
                        }

                        // Call-log data is sent even when the sync threw.
                        onSyncComplete(bCallFinished);
                        
                        // Make sure to release our power lock if we haven't already
                        if(m_cWakeLock!=null)
                        {
                            m_cWakeLock.release();
                            m_cWakeLock = null;
                        }
                        
                        m_bSyncing = false;

                        // Stopping after each sync also ends the foreground state.
                        stopSelf();
                        Log.d(TAG, "sync() thread end");
                    }
                };
                // Priority 3 is below Thread.NORM_PRIORITY (5).
                m_threadSync.setPriority(3);
                m_threadSync.start();
            }
            else
            {
                Log.d(TAG, "sync() already running, skipping");
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "sync()", e);
        }
    }

    /**
     * Stop any running threads and free resources
     */
    public void stopService()
    {
        Log.d(TAG, "stopService()");
        try
        {
            if(m_threadSync!=null)
            {
                // Asks the helper to stop before join(), which has no timeout and blocks the
                // caller until the thread ends.
                CallInfoHelper.cancel();
                
                m_threadSync.join();
                m_threadSync = null;
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "stopService()", e);
            if (m_threadSync!=null)
            {
                try
                {
                    m_threadSync.stop();
                    m_threadSync = null;
                } 
                catch (Exception e1)
                {
                    Log.e(TAG, "stopService() thread.stop", e1);
                }
            }
        }
        // Make sure to release our power lock if we haven't already
        if(m_cWakeLock!=null)
        {
            m_cWakeLock.release();
            m_cWakeLock = null;
        }
        stopSelf();
    }

    private void onSyncStart()
    {
    	Log.d(TAG, "onSyncStart()");
    }

    private void onSyncComplete(boolean bCallFinished)
    {
    	Log.d(TAG, "onSyncComplete()");
    	DejaHelper.sendCallLogData(getContext(), bCallFinished);
    }
    
    /**
     * Start a call info sync
     * @param nTime Get all call log entries after this time (time as a Java epoch time in milliseconds)
     * @param nCount Maximum number of call log entries to get
     */
    public static void startSync(Context context, long nTime, long nCount)
    {
    	startSync(context, nTime, nCount, false);
    }
    
    /**
     * Start a call info sync
     * @param nTime Get all call log entries after this time (time as a Java epoch time in milliseconds)
     * @param nCount Maximum number of call log entries to get
     * @param bCallFinished Set to TRUE if the sync is being triggered by a finished call
     */
    public static void startSync(Context context, long nTime, long nCount, boolean bCallFinished)
    {
        if(context == null)
        {
            Log.d(TAG, "startSync() failed, invalid context");
            return;
        }
        
        // Without READ_CALL_LOG the service is never started.
        if(App.hasPermission(context, Manifest.permission.READ_CALL_LOG)==false)
        {
            Log.d(TAG, "startSync() failed, app does not have READ_CALL_LOG permission");
            return;
        }
        
        Log.d(TAG, "startSync()");

        // The static is read once so a concurrent onDestroy clearing it cannot land between the
        // null check and the call.
        CallInfoService service = Instance;
        if (service != null && service.isSyncing())
        {
            Log.d(TAG, "startSync() sync already running, skipping");
        }
        else
        {
            Intent intent = new Intent(context, CallInfoService.class);
            
            intent.putExtra("com.zaldanix.dejahelper.extra.TIME", nTime);
            intent.putExtra("com.zaldanix.dejahelper.extra.COUNT", nCount);
            // Added only when true; an absent extra reads back as false.
            if(bCallFinished)intent.putExtra("com.zaldanix.dejahelper.extra.CALL_FINISHED", true);

			startService(context, intent);
		}
    }
    
    private static void startService(Context context, Intent intent)
    {
        // On API 26+ the service is started with startForegroundService and must then call
        // startForeground, which beginForeground26 does.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
        	startService26(context, intent);
        }
        else
        {
            context.startService(intent);
        }    	
    }
    
    private static void startService26(Context context, Intent intent)
    {
        context.startForegroundService(intent);
    }

    private void beginForeground26()
    {
        try
        {
            Log.d(TAG, "beginForeground26()");

            Intent intentMain = new Intent(getContext(), MainActivity.class);
            // FLAG_IMMUTABLE is required for PendingIntents on API 31+; FLAG_CANCEL_CURRENT
            // replaces any earlier one.
            PendingIntent intentPending = PendingIntent.getActivity(getContext(), 0, intentMain, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Create a notification channel if we haven't already
            NotificationManager nm = getContext().getSystemService(NotificationManager.class);
            if(nm!=null)
            {
                // Creating a channel with an existing ID does not duplicate it, so this runs on
                // every start.
                NotificationChannel ch = new NotificationChannel("DejaHelperSyncChannel", getString(R.string.scanning_call_log), NotificationManager.IMPORTANCE_LOW);
                nm.createNotificationChannel(ch);
            }

            // setChannelId below overrides CHANNEL_ID, so the notification posts to
            // "DejaHelperSyncChannel".
            Notification.Builder foregroundNotificationBuilder = new Notification.Builder(getContext(), CHANNEL_ID)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(getString(R.string.scanning_call_log))
                .setSmallIcon(R.drawable.icon_newinterface)
                .setContentIntent(intentPending)
                .setTicker(getString(R.string.app_name))
                 .setChannelId("DejaHelperSyncChannel")
                .setCategory(Notification.CATEGORY_PROGRESS);
            
            m_notificationForeground = foregroundNotificationBuilder;
            // ServiceCompat ignores the service type below API 29.
            ServiceCompat.startForeground(this, NOTIFICATION_ID, foregroundNotificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }
        catch(Exception e) 
        {
            Log.e(TAG, "beginForeground26()", e);
        }    	
    }
    
    public void cancel()
    {
    	CallInfoHelper.cancel();
    }
                
    private void updateNotificationProgress(int nProgress, int nMax)
    {
        // Null until beginForeground26 has run, so below API 26 progress is not shown.
        if(m_notificationForeground==null)return;
        // Argument order is (max, progress, indeterminate).
        m_notificationForeground.setProgress(nMax, nProgress, false);

        NotificationManager nm = getContext().getSystemService(NotificationManager.class);
        // Reposting under NOTIFICATION_ID updates the foreground notification in place.
        nm.notify(NOTIFICATION_ID, m_notificationForeground.build());
    }

    private Context getContext() 
    {
        return this;
    }

    /**
     * @return True if is in the middle of a sync operation.
     */
    public boolean isSyncing()
    {
        return m_bSyncing;
    }
}
