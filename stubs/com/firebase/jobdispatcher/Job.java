/*
 * Replacement for firebase-jobdispatcher's Job and its builder; not in the built jar.
 * A job keeps the extras as they were when it was built.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

public class Job implements JobParameters
{
    Class<? extends JobService> service;
    private String tag;
    private Bundle extras;
    Trigger trigger;
    boolean replaceCurrent;

    @Override
    public String getService()
    {
        return service.getName();
    }

    @Override
    public String getTag()
    {
        return tag;
    }

    @Override
    public Bundle getExtras()
    {
        return extras;
    }

    public static class Builder
    {
        private final Job job = new Job();

        public Builder setService(Class<? extends JobService> service)
        {
            job.service = service;
            return this;
        }

        public Builder setTag(String tag)
        {
            job.tag = tag;
            return this;
        }

        public Builder setExtras(Bundle extras)
        {
            job.extras = new Bundle(extras);
            return this;
        }

        public Builder setTrigger(Trigger trigger)
        {
            job.trigger = trigger;
            return this;
        }

        /// Whether a pending job of the same tag gives way to this one
        public Builder setReplaceCurrent(boolean replaceCurrent)
        {
            job.replaceCurrent = replaceCurrent;
            return this;
        }

        /// The driver runs each job once, within this process: lifetime, recurrence and retries change nothing
        public Builder setLifetime(int lifetime)
        {
            return this;
        }

        public Builder setRecurring(boolean recurring)
        {
            return this;
        }

        public Builder setRetryStrategy(int retryStrategy)
        {
            return this;
        }

        public Job build()
        {
            return job;
        }
    }
}
