package com.zaldanix.dejahelper;

import android.Manifest;
import android.annotation.TargetApi;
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

import com.zaldanix.dejahelper.helpers.DejaHelper;
import com.zaldanix.dejahelper.helpers.Log;
import com.zaldanix.dejahelper.helpers.SmsMmsHelper;

/**
 * Service that scans the SMS messages and then sends the SMS history data
 */
public class SmsService extends Service {
    public static final String TAG = "SmsMmsSyncService";

    /**
     * The global instance of the sync service
     */
    public static SmsService Instance = null;

    /**
     * Intent that we send on a smsnc refresh command
     */
    public static final String INTENT_SMSMMS_REFRESH = "intentSmsMmsRefresh";

    /**
     * Intent sent when the sync process starts
     */
    public static final String INTENT_SMSMMS_SYNC_STARTED = "intentSmsMmsSyncStarted";

    /**
     * Intent sent when the sync process ends
     */
    public static final String INTENT_SMSMMS_SYNC_ENDED = "intentSmsMmsSyncEnded";

    /**
     * True if currently in the process of syncing, or cleaning up
     */
    private boolean m_bSyncing = false;

    /**
     * Wake lock used to keep the device alive during sync
     */
    private PowerManager.WakeLock m_cWakeLock = null;

    /**
     * The thread that is used to run the synchronization
     */
    private Thread m_threadSync = null;

    private boolean m_bChangesLastSync = false;

    /**
     * The notification to be used in the Android 8.0 start foreground call
     */
    private Notification.Builder m_notificationForeground = null;

    /**
     * The ID of the notification channel we will use for the pending foreground
     */
    public static final String CHANNEL_ID = "com.zaldanix.dejahelper.smsservice";

    /**
     * The ID of the notification we will use for the pending foreground
     */
    public static final int NOTIFICATION_ID = 8733251;

    @Override
    public void onCreate() {
        super.onCreate();
        // Instance is also set on each start command and cleared in onDestroy. startSync uses it
        // to skip duplicate syncs within this process.
        Instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels and joins the sync thread, blocking the main thread until it returns, before
        // Instance is cleared.
        stopService();
        Instance = null;

        Log.d(TAG, "onDestroy() completed");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.d(TAG, "onStart()");
        super.onStart(intent, startId);

        // Because onStartCommand is overridden without calling super, the system does not route
        // start commands here. Each start runs handleCommand once.
        Instance = this;
        handleCommand(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()");

        Instance = this;
        handleCommand(intent);

        // After the system kills the process, a sticky restart may deliver a null intent.
        // handleCommand then syncs with a time of 0.
        return START_STICKY;
    }

    /**
     * Based on the intent sent represents do the correct command
     * @param intent
     */
    private void handleCommand(Intent intent) {
        // A null intent or a missing extra means a last sync time of 0.
        long lLastSyncTime = 0;

        if(intent != null && intent.hasExtra("com.zaldanix.dejahelper.extra.TIME"))
            lLastSyncTime = intent.getLongExtra("com.zaldanix.dejahelper.extra.TIME", 0);

        sync(lLastSyncTime);
    }

    /**
     * Start the sync process
     */
    private void sync(final long lLastSyncTime) {
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android 8.0 requires that if a service was started with startForegroundService() that
                // we call startForeground() immediately, so start it here, right at the beginning
                beginForeground26();
            }

            // Starting foreground first means every start command gets a foreground call, even
            // when this check then skips it as a duplicate.
            if(m_bSyncing == false) {
                m_bSyncing = true;
                Log.d(TAG, "sync()");
                onSyncStart();

                // Keep the CPU alive while we process the data
                if(m_cWakeLock == null) {
                    PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
                    m_cWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.zaldanix.clusbsync.dejahelper:CLTag");
                    m_cWakeLock.acquire();
                }

                // The listener is installed before the thread starts, so the first progress report
                // can update the notification.
                SmsMmsHelper.m_listener = new SmsMmsHelper.SmsMmsProgressListener() {
                    @Override
                    public void onProgress(int iCurrent, int iMax) {
                        updateNotificationProgress(iCurrent, iMax);
                    }

                    @Override
                    public void onComplete() {

                    }
                };

                m_threadSync = new Thread() {
                    public void run() {
                        try {
                            SmsMmsHelper.sync(getContext(), lLastSyncTime);
                        } catch (Exception e) {
                            Log.e(TAG, "sync() synchronizeToDB()", e);
                        }

                        // The exception is caught above, so history data is sent even after a
                        // failed or cancelled sync. It is sent while the wake lock is held and
                        // before m_bSyncing clears, so startSync calls during the send are
                        // skipped.
                        onSyncComplete();
                        if (m_cWakeLock != null) {
                            m_cWakeLock.release();
                            m_cWakeLock = null;
                        }

                        m_bSyncing = false;
                        // This ends the service from the worker thread. The onDestroy that follows
                        // joins this thread, which by then has only the final log line left.
                        stopSelf();
                        Log.d(TAG, "sync() thread end");
                    }
                };
                // Priority 3 is below Thread.NORM_PRIORITY (5), so the UI thread wins CPU
                // contention.
                m_threadSync.setPriority(3);
                m_threadSync.start();
            } else {
                Log.d(TAG, "sync() already running, skipping");
            }
        } catch(Exception ex) {
            Log.e(TAG, "sync()", ex);
        }
    }

    /**
     * Stop the service, if the synchronize process is running, cancel it
     */
    public void stopService() {
        Log.d(TAG, "stopService()");

        try {
            if (m_threadSync != null) {
                // Cancellation is requested before join, so the caller waits for the helper to
                // stop rather than for a full sync.
                SmsMmsHelper.cancel();
                m_threadSync.join();
                m_threadSync = null;
            }
        } catch (Exception ex) {
            Log.e(TAG, "stopService()", ex);
            if (m_threadSync != null) {
                try {
                    m_threadSync.stop();
                    m_threadSync = null;
                } catch (Exception exStop) {
                    Log.e(TAG, "stopService() thread.stop", exStop);
                }
            }
        }

        if(m_cWakeLock != null) {
            m_cWakeLock.release();
            m_cWakeLock = null;
        }

        stopSelf();
    }

    /**
     * Called as soon as the sync process starts
     */
    private void onSyncStart() {
        Log.d(TAG, "onSyncStart()");
    }

    /**
     * Called when the sync process ends or the process is being canceled
     */
    private void onSyncComplete() {
        Log.d(TAG, "onSyncComplete()");

        // Runs on the worker thread at the end of every sync, whether it completed, failed or was
        // cancelled.
        DejaHelper.sendSMSHistoryData(getContext());
    }

    /**
     * Schedule the SMS sync immediately
     * @param context the Android context
     */
    public static void startSync(Context context, long lLastSyncTime) {
        // Does nothing without a context or READ_SMS. The running-sync check only sees an instance
        // in this process.
        if(context == null) {
            Log.d(TAG, "startSync() failed, invalid context");
            return;
        } else if(App.hasPermission(context, Manifest.permission.READ_SMS) == false) {
            Log.d(TAG, "startSync() failed, app does not have READ_SMS permission");
            return;
        }

        Log.d(TAG, "startSync()");

        if(Instance != null && Instance.isSyncing()) {
            Log.d(TAG, "startSync() sync already running, skipping");
            return;
        }

        Intent intent = new Intent(context, SmsService.class);
        // This key must match the one read in handleCommand.
        intent.putExtra("com.zaldanix.dejahelper.extra.TIME", lLastSyncTime);
        startService(context, intent);
    }

    /**
     * Start the service if possible/allowed
     * @param context the Android context
     */
    private static void startService(Context context, Intent intent) {
        // On 8.0+ the service must call startForeground shortly after startForegroundService.
        // sync() does that first thing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startService26(context, intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Start the service if possible/allowed (in Android 8.0+)
     * @param context the Android context
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static void startService26(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    /**
     * Creates the notification channel needed to avoid the Android 8.0 start foreground crash, and
     * then calls start foreground.  This is only called on Android 8.0+ devices
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void beginForeground26() {
        try {
            Log.d(TAG, "beginForeground26()");

            Intent notificationIntent = new Intent(getContext(), MainActivity.class);
            // FLAG_IMMUTABLE is required for apps targeting Android 12+. FLAG_CANCEL_CURRENT
            // replaces any earlier intent with the same request code.
            int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, notificationIntent, flags);

            NotificationManager service = getContext().getSystemService(NotificationManager.class);
            // Creating a channel that already exists only updates its name, so calling this on
            // every start is harmless.
            if (service != null)
                service.createNotificationChannel(new NotificationChannel("DejaHelperSyncChannel", getString(R.string.scanning_sms), NotificationManager.IMPORTANCE_LOW));

            // setChannelId below overrides CHANNEL_ID, so the notification is posted on
            // "DejaHelperSyncChannel".
            m_notificationForeground = new Notification.Builder(getContext(), CHANNEL_ID)
                    .setContentTitle(getText(R.string.app_name))
                    .setContentText(getString(R.string.scanning_sms))
                    .setSmallIcon(R.drawable.icon_newinterface)
                    .setContentIntent(pendingIntent)
                    .setTicker(getString(R.string.app_name))
                    .setChannelId("DejaHelperSyncChannel")
                    .setCategory(Notification.CATEGORY_PROGRESS);
            Notification notification = m_notificationForeground.build();
            // On recent Android, the data-sync type must match the foregroundServiceType the
            // manifest declares for this service.
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } catch(Exception ex) {
            Log.e(TAG, "beginForeground26()", ex);
        }
    }

    /**
     * Cancel the current SMS sync command, this will attempt to stop as gracefully as possible
     */
    public void cancel() {
        SmsMmsHelper.cancel();
    }

    /**
     * Update the notification to show the new progress
     * @param iCurrent the current progress
     * @param iMax the maximum progress
     */
    private void updateNotificationProgress(int iCurrent, int iMax) {
        // The builder exists only after beginForeground26 has run. Before 8.0, progress updates
        // are dropped.
        if(m_notificationForeground == null)
            return;
        // setProgress takes max before current. For example, 40 of 200 shows a bar at 20%.
        // Reposting with NOTIFICATION_ID replaces the foreground notification.
        m_notificationForeground.setProgress(iMax, iCurrent, false);
        NotificationManager service = getContext().getSystemService(NotificationManager.class);
        service.notify(NOTIFICATION_ID, m_notificationForeground.build());
    }

    private Context getContext() {
        return this;
    }

    public boolean isSyncing() {
        return m_bSyncing;
    }
}
