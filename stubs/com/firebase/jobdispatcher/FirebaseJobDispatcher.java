/*
 * Replacement for firebase-jobdispatcher's FirebaseJobDispatcher, which Maven Central does not serve;
 * not in the built jar. Only the members that AndroidNotification calls: it hands jobs to its driver.
 */
package com.firebase.jobdispatcher;

public class FirebaseJobDispatcher
{
    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver)
    {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder()
    {
        return new Job.Builder();
    }

    public void mustSchedule(Job job)
    {
        driver.schedule(job);
    }

    public void cancel(String tag)
    {
        driver.cancel(tag);
    }
}
