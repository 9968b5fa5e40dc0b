package com.zaldanix.dejahelper;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zaldanix.dejahelper.helpers.CallInfoHelper;
import com.zaldanix.dejahelper.helpers.DejaHelper;
import com.zaldanix.dejahelper.helpers.Log;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * WorkManager route for the same sync as CallInfoService: same input keys, sync, then send the
 * call log.
 */
public class CallInfoWorker extends Worker
{
    public static final String TAG = "CallInfoWorker";

    public CallInfoWorker(Context context, WorkerParameters workerParams)
    {
        super(context, workerParams);
    }

    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync()
    {
        return super.getForegroundInfoAsync();
    }

    @Override
    public ForegroundInfo getForegroundInfo()
    {
        return super.getForegroundInfo();
    }

    @Override
    public ListenableWorker.Result doWork()
    {
        Log.d(TAG, "doWork() START");
        // Always success, even when the sync throws, so WorkManager never retries.
        Result result = Result.success();
        
        try
        {
        	long lTime = 0;
        	long lCount = 0;
        	boolean bCallFinished = false;
        	Data dataInput = getInputData();
        	if(dataInput!=null)
        	{
            	// Keys and defaults match CallInfoService.handleCommand.
            	lTime = dataInput.getLong("com.zaldanix.dejahelper.extra.TIME", 0);
            	lCount = dataInput.getLong("com.zaldanix.dejahelper.extra.COUNT", 0);
            	bCallFinished = dataInput.getBoolean("com.zaldanix.dejahelper.extra.CALL_FINISHED", false);
        	}

        	CallInfoHelper.sync(getContext(), lTime, lCount);
        	// Sent only if the sync did not throw, unlike the service, which sends after a failure
        	// too.
        	DejaHelper.sendCallLogData(getContext(), bCallFinished);
        }
        catch(Exception e) 
        {
            Log.e(TAG, "doWork()", e);
        }
        Log.d(TAG, "doWork() END");

        return result;
    }

    private Context getContext() 
    {
        return getApplicationContext();
    }
    
    /**
     * Start a call info sync using a worker
     * @param nTime Get all call log entries after this time (time as a Java epoch time in milliseconds)
     * @param nCount Maximum number of call log entries to get
     * @param bCallFinished Set to TRUE if the sync is being triggered by a finished call
     */
	public static void startWorker(Context context, long nTime, long nCount, boolean bCallFinished)
    {
        try
        {
            Log.d(TAG, "startWorker()");

            WorkManager manager = WorkManager.getInstance(context);
            OneTimeWorkRequest.Builder request = new OneTimeWorkRequest.Builder(CallInfoWorker.class);

            Data.Builder inputData = new Data.Builder();
            inputData.putLong("com.zaldanix.dejahelper.extra.TIME", nTime);
            inputData.putLong("com.zaldanix.dejahelper.extra.COUNT", nCount);
            inputData.putBoolean("com.zaldanix.dejahelper.extra.CALL_FINISHED", bCallFinished);

            // Asks for expedited execution; once the expedited quota is used up, it runs as
            // ordinary work rather than failing.
            request.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
            request.setInputData(inputData.build());
            
            // Each call enqueues a separate request with no unique name, so overlapping syncs are
            // not merged.
            manager.enqueue(request.build());
        }
        catch(Exception e) 
        {
            Log.e(TAG, "startWorker()", e);
        }
    }
}
