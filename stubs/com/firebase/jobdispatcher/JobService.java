/*
 * Replacement for firebase-jobdispatcher's JobService; not in the built jar.
 * GooglePlayDriver creates the service on its own context and starts it with its job.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service
{
    private GooglePlayDriver driver;

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    /// A job that needs it is scheduled again, with its own trigger
    public final void jobFinished(JobParameters job, boolean needsReschedule)
    {
        if (needsReschedule)
            driver.schedule((Job) job);
    }

    void start(GooglePlayDriver driver, Context context, Job job)
    {
        this.driver = driver;
        attachBaseContext(context);
        onCreate();
        onStartJob(job);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
