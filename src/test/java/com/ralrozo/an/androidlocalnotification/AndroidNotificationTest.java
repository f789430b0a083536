/*
 * Drives AndroidNotification's scheduling through the com.firebase.jobdispatcher classes, whose
 * driver posts each job to the main looper and runs it when its window opens, so advancing the
 * looper's clock decides which notifications have shown. setUp resets the static dispatcher and
 * pauses the app, since the tests expect nothing to show while it is resumed. The helpers read the
 * notification under id 1 and the Notify_Code extra of its content intent, which tells which
 * scheduled entry produced it.
 */
package com.ralrozo.an.androidlocalnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.firebase.jobdispatcher.Job;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AndroidNotificationTest
{
    private Activity activity;
    private NotificationManager manager;

    @Before
    public void setUp()
    {
        // Makes AsyncTask work run at once on the calling thread instead of on a background
        // executor, so it is finished before the next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // static state outlives each test's activity
        AndroidNotification.firebaseJobDispatcher = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AndroidNotification.onNotificationPause(activity, "");
        manager = activity.getSystemService(NotificationManager.class);
    }

    private void schedule(int code, int[] delays, String title, String content)
    {
        // Each call uses the name "lives", a null last argument and the test activity as the class
        // the notification opens; "&&" in the content splits short text from big text.
        AndroidNotification.setNotification("lives", code, activity, delays, Activity.class.getName(), title, content, null);
    }

    private void passMinutes(long minutes)
    {
        // Jobs fire only as this clock advances, because the driver posts each one delayed by its
        // trigger's window start in seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
    }

    private Notification shown()
    {
        // The tests expect every notification under id 1, so a later one replaces an earlier one
        // and this returns whichever showed last, or null.
        return shadowOf(manager).getNotification(1);
    }

    private int notifyCode()
    {
        return shadowOf(shown().contentIntent).getSavedIntent().getIntExtra("Notify_Code", -1);
    }

    @Test
    public void eachDelayShowsItsNotificationWhenDue()
    {
        // The first delay's entry carries code 5 and the second's code 6, as the later Notify_Code
        // checks show.
        schedule(5, new int[] {1, 3}, "Lives", "Full again&&Come back and play");
        // At 59 minutes the first delay has not fallen due; at 61 minutes it has.
        passMinutes(59);
        assertNull(shown());

        passMinutes(2);
        Notification notification = shown();
        assertEquals("Lives", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Full again", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Come back and play", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(AndroidNotification.not_channel_id, notification.getChannelId());
        assertNotNull(manager.getNotificationChannel(AndroidNotification.not_channel_id));
        assertEquals(R.drawable.game_notification, notification.getSmallIcon().getResId());
        assertEquals(Color.rgb(220, 30, 40), notification.getLargeIcon().getBitmap().getPixel(24, 24));
        assertEquals(Uri.parse("android.resource://" + activity.getPackageName() + "/" + R.raw.life_notification), notification.sound);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Activity.class.getName(), tap.getComponent().getClassName());
        assertEquals(5, notifyCode());

        // At 181 minutes the delay of 3 has passed, and its entry reports 5 + 1 = 6.
        passMinutes(120);
        assertEquals(6, notifyCode());
    }

    @Test
    public void aNewScheduleOfACodeReplacesItsPendingJob()
    {
        schedule(2, new int[] {2}, "Old", "Old text");
        // This must replace the pending code 2 job: if both ran, "Old" at 120 minutes would
        // overwrite "New" from 60, and "New" has no big text because its content has no "&&".
        schedule(2, new int[] {1}, "New", "No big text");
        passMinutes(180);
        assertEquals("New", shown().extras.getString(Notification.EXTRA_TITLE));
        assertFalse(shown().extras.containsKey(Notification.EXTRA_BIG_TEXT));
    }

    @Test
    public void nothingShowsWhileTheAppRuns()
    {
        AndroidNotification.onNotificationResume(activity, "");
        schedule(1, new int[] {1}, "Lives", "Full");
        passMinutes(61);
        assertNull(shown());

        AndroidNotification.onNotificationPause(activity, "");
        schedule(1, new int[] {1}, "Lives", "Full");
        passMinutes(61);
        assertNotNull(shown());
    }

    @Test
    public void cancelStopsTheJobsInItsRangeAndClearsWhatShows()
    {
        schedule(1, new int[] {1}, "Lives", "Full");
        passMinutes(61);
        // Codes 5, 6 and 7 fall due 1, 2 and 3 hours from here, while code 1 is already showing.
        schedule(5, new int[] {1, 2, 3}, "Lives", "Full");

        // Cancelling 2 codes from 5 stops codes 5 and 6, clears the shown code 1 and deletes the
        // channel: nothing shows by 150 minutes, and at 210 minutes only code 7 appears.
        AndroidNotification.cancel_Notification(5, 2, activity, "");
        assertEquals(0, shadowOf(manager).size());
        assertTrue(shadowOf(manager).isChannelDeleted(AndroidNotification.not_channel_id));
        passMinutes(150);
        assertNull(shown());
        passMinutes(60);
        assertEquals(7, notifyCode());
    }

    @Test
    public void aJobRunsUntilItsTaskEndsAndAsksForNoRetryWhenStopped()
    {
        schedule(3, new int[] {1}, "Lives", "Full");
        // A bare job, without extras, under the tag the test expects for code 3, so the callbacks
        // are called directly rather than by the driver.
        Job job = AndroidNotification.firebaseJobDispatcher.newJobBuilder().setTag("notification3").build();
        AndroidNotification.onNotificationResume(activity, "");
        // The service controller runs onCreate first; with the app resumed, returning true means
        // the job's work is still going on.
        assertTrue(Robolectric.buildService(AndroidNotification.class).create().get().onStartJob(job));
        // False asks the dispatcher not to reschedule the stopped job.
        assertFalse(new AndroidNotification().onStopJob(job));
    }
}
