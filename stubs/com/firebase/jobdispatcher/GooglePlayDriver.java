/*
 * Stand-in for Google Play services' job scheduler behind firebase-jobdispatcher; not in the built jar.
 * It runs each scheduled job itself, on the main looper at the start of the job's trigger window,
 * by creating the job's service on this driver's context and calling onStartJob with the job.
 * A cancelled tag no longer runs.
 */
package com.firebase.jobdispatcher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class GooglePlayDriver
{
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> pending = new HashMap<>();

    public GooglePlayDriver(Context context)
    {
        this.context = context;
    }

    void schedule(final Job job)
    {
        if (pending.containsKey(job.getTag()))
        {
            if (!job.replaceCurrent)
                return;
            cancel(job.getTag());
        }

        Runnable start = new Runnable()
        {
            @Override
            public void run()
            {
                pending.remove(job.getTag());
                try
                {
                    job.service.getDeclaredConstructor().newInstance().start(GooglePlayDriver.this, context, job);
                }
                catch (ReflectiveOperationException e)
                {
                    throw new IllegalStateException("Cannot create " + job.getService(), e);
                }
            }
        };
        pending.put(job.getTag(), start);
        handler.postDelayed(start, job.trigger.windowStart * 1000L);
    }

    void cancel(String tag)
    {
        Runnable start = pending.remove(tag);
        if (start != null)
            handler.removeCallbacks(start);
    }
}
