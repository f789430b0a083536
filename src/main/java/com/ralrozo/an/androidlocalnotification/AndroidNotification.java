/*
 * Schedules one-shot local notifications as Firebase JobDispatcher jobs and posts them when the
 * jobs run. setNotification builds a Bundle of title, text and target activity, then schedules one
 * job per entry in the delay array. Each job gets the tag prefix plus an integer code. When a job
 * fires, onStartJob runs BackGroundTask off the main thread; it builds and posts the notification
 * unless the static bAppRunning flag, toggled by onNotificationResume and onNotificationPause,
 * says the app is in the foreground. cancel_Notification cancels a consecutive range of those tags
 * and clears shown notifications. The dispatcher is a static field created by whichever of
 * setNotification or cancel_Notification runs first.
 */
package com.ralrozo.an.androidlocalnotification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

public class AndroidNotification extends JobService
{
    /**
     * Tag prefix shared by scheduling and cancelling; a job's tag is this plus its code, e.g. code
     * 5 gives "notification5", so both sides must build tags the same way.
     */
    public static final String LIFE_NOTIFICATION = "notification";
    /**
     * Static so set and cancel calls reuse one dispatcher; null until the first of those calls
     * creates it from an activity.
     */
    public static FirebaseJobDispatcher firebaseJobDispatcher;

    BackGroundTask backGroundTask;
    /**
     * Starts false, so jobs that fire before any onNotificationResume call do post; true
     * suppresses posting while the app is in the foreground.
     */
    private static boolean bAppRunning = false;
    /**
     * The same id is used to create the channel when posting and to delete it in
     * cancel_Notification.
     */
    static String not_channel_id = "streetchaser_Channel_01";

    /**
     * The anonymous subclass adds onPostExecute so the dispatcher is told the job ended only after
     * doInBackground returns.
     */
    @Override
    public boolean onStartJob(final JobParameters params)
    {
        backGroundTask = new BackGroundTask(AndroidNotification.this,params)
        {
            @Override
            protected void onPostExecute (Void result)
            {
                System.out.println("---Notification job start = " + params.getService() + " tag = " + params.getTag());
                // needsReschedule is false, so the job is not retried even when posting was
                // skipped or threw.
                jobFinished(params,false);
            }
        };
        backGroundTask.execute();

        // True tells the dispatcher the work is still running on another thread and will end with
        // jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        System.out.println("---Notification job stop = " + params.getTag());
        // False means a stopped job is not rescheduled.
        return false;
    }

    public static void onNotificationPause(Activity activity, String param)
    {
        System.out.println("---Notification - App Paused");
        bAppRunning = false;

    }

    public static void onNotificationResume(Activity activity, String param)
    {
        System.out.println("---Notification - App Resume");
        bAppRunning = true;
    }

    /**
     * Cancels count consecutive tags from start, e.g. start 10 and count 3 cancels notification10,
     * notification11 and notification12; with count 0 or less no job is cancelled, but the channel
     * and shown notifications are still cleared.
     */
    public static void cancel_Notification(int start, int count,Activity activity, String param)
    {
        System.out.println("---Notification Cancel = " + start + " count = " + count);
        if (firebaseJobDispatcher == null)
        {
            firebaseJobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(activity));
        }

        for (int i=0;i<count;i++)
        {
            System.out.println("---Notification Cancel Job Ids = " + (start+i));
            int id = start + i;
            firebaseJobDispatcher.cancel(LIFE_NOTIFICATION + id);
        }
        NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Channels exist only from Android 8; BackGroundTask creates the channel again on the
            // next post.
            notificationManager.deleteNotificationChannel(not_channel_id);
        }
        // Removes every notification this app has posted, not just those from the cancelled range.
        notificationManager.cancelAll();
    }

    /**
     * delay holds hours, one job per entry; entry i uses code code+i, so code 20 with delays {1,
     * 24} schedules codes 20 and 21.
     */
    public static void setNotification(String id, int code, Activity activity, int[] delay,String className,String title,String content,byte[] image1)
    {
        System.out.println("---Notification Set = " + code + " id = " + id);
        Bundle data = new Bundle();
        data.putString("className", className);
        data.putString("id",id);
        data.putString("title",title);
        // Text after "&&" becomes the expanded big text, e.g. "Lives full&&Come back" gives
        // content "Lives full" and bigtext "Come back"; with no "&&" there is no bigtext, and
        // parts after a second "&&" are dropped.
        String[] contentParts = content.split("&&");
        if (contentParts.length > 1)
        {
            data.putString("bigtext",contentParts[1]);
        }
        data.putString("content",contentParts[0]);

        if (firebaseJobDispatcher == null)
        {
            firebaseJobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(activity));
        }
        // The same Bundle is reused, so code and delay are overwritten on each pass before that
        // pass's job is built.
        for (int i=0;i<delay.length;i++)
        {
            int tempCode = code + i;
            data.putInt("code", tempCode);
            data.putInt("delay",delay[i]);
            // Hours to seconds: delay 2 gives 7200, so the job may run between 7200 and 7210
            // seconds from now.
            int time = delay[i]*60*60;
            // Any earlier job with this tag is cancelled first, because setReplaceCurrent(false)
            // would otherwise keep the existing one.
            firebaseJobDispatcher.cancel(LIFE_NOTIFICATION + tempCode);
            System.out.println("---Notification Set Job Scheduled = " + tempCode + " delay = " + time);
            Job job = firebaseJobDispatcher.newJobBuilder()
                    .setExtras(data)
                    .setService(AndroidNotification.class)
                    .setTag(LIFE_NOTIFICATION + tempCode)
                    .setTrigger(Trigger.executionWindow(time,time + 10))
                    .setLifetime(Lifetime.FOREVER)
                    .setRecurring(false)
                    .setReplaceCurrent(false)
                    .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                    .build();
            // Unlike schedule, mustSchedule reports failure by throwing instead of returning a
            // result code.
            firebaseJobDispatcher.mustSchedule(job);
        }
    }

    /**
     * Static nested task that carries the service context and job parameters; onStartJob
     * subclasses it to finish the job in onPostExecute.
     */
    public static class BackGroundTask extends AsyncTask<Void, Void, Void>
    {
        Context bContext;
        JobParameters jobParameters;

        public BackGroundTask(Context context, JobParameters params)
        {
            bContext = context;
            jobParameters = params;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            System.out.println("---Notification Arrives before app running check");

            // While the app is foreground the job ends with no notification; the skipped
            // notification is not shown later.
            if (bAppRunning)
            {
                return null;
            }
            System.out.println("---Notification Displays");
            Bundle data = jobParameters.getExtras();

            String id = data.getString("id");
            String contentTitle = data.getString("title");
            String contentText = data.getString("content");
            String bigText = data.getString("bigtext");
            int code = data.getInt("code");
            // Read with a default of 0 and used only for logging.
            long delay = data.getInt("delay",0);

            System.out.println("---Notification Displayed Id = " + id + " " + code + " " + delay);

            String className = data.getString("className");
            NotificationManager mNotificationManager = (NotificationManager) bContext.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder notificationBuilder = new Notification.Builder(bContext);
            notificationBuilder.setTicker("Street Chaser");

            // Channels must exist on Android 8 and later before a notification using them can be
            // shown; the channel is created on every post.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationChannel notificationChannel = new NotificationChannel(not_channel_id,"StreetChaser", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription("Life Notification");
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.enableVibration(false);
                mNotificationManager.createNotificationChannel(notificationChannel);
            }

            try
            {
                // className must name a loadable activity class; a ClassNotFoundException lands in
                // the catch below and no notification is posted.
                Class activityClass = Class.forName(className.trim());
                Intent intent = new Intent(bContext, activityClass);
                // Lets the opened activity tell which scheduled code launched it.
                intent.putExtra("Notify_Code",code);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Request code 0 with FLAG_UPDATE_CURRENT means all these notifications share one
                // PendingIntent, and the newest extras replace earlier ones.
                notificationBuilder.setContentIntent(PendingIntent.getActivity(bContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)).setLights(Color.WHITE, 1000, 2000).setAutoCancel(true);
                notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
                notificationBuilder.setAutoCancel(true);

                // Custom sound taken from the raw resource by package-relative resource URI.
                Uri sound = Uri.parse("android.resource://" + bContext.getPackageName() + "/" + R.raw.life_notification);
                // The large icon is looked up by name at runtime, whereas the small icon uses the
                // generated resource constant.
                Bitmap largeIcon = BitmapFactory.decodeResource(bContext.getResources(), bContext.getResources().getIdentifier("life_notification", "drawable", bContext.getPackageName()));

                notificationBuilder.setContentTitle(contentTitle)
                        .setLargeIcon(largeIcon)
                        .setContentText(contentText)
                        .setSmallIcon(R.drawable.game_notification)
                        .setSound(sound);

                // Only set when the scheduled content contained "&&".
                if (bigText != null)
                {
                    Notification.BigTextStyle bigBuilder = new Notification.BigTextStyle();
                    bigBuilder.bigText(bigText);
                    notificationBuilder.setStyle(bigBuilder);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    notificationBuilder.setChannelId(not_channel_id);
                }
                Notification notification = notificationBuilder.build();
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                // Fixed id 1, so each new notification replaces the previously shown one.
                mNotificationManager.notify(1, notification);
            }
            catch (Exception e)
            {
                // Any failure is only printed; onPostExecute still finishes the job.
                e.printStackTrace();
            }

            return null;
        }
    }
}
