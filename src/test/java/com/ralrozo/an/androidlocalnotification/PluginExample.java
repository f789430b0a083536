/*
 * Plays one session and prints what a user would see at each step: gma.Start's toasts, then a
 * WebViewPlugin that loads a page below a 100-pixel top margin, runs a script and receives a
 * bridge call, then two local notifications an hour apart.
 */
package com.ralrozo.an.androidlocalnotification;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.gma.gma;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/// The example: plays Unity's part on the Android host that Robolectric gives, and prints what a user sees.
/// Not one of the tests; the README's start command runs it.
@RunWith(RobolectricTestRunner.class)
public class PluginExample
{
    @Test
    public void run()
    {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before Init, as in WebViewPluginTest, because the plug-in's layout ends up in this
        // activity's content view.
        UnityPlayer.currentActivity = activity;

        gma.Start(activity);
        for (Toast toast : shadowOf(activity.getApplication()).getShownToasts())
            System.out.println("Toast shown: " + ReflectionHelpers.getField(shadowOf(toast), "text"));

        WebViewPlugin plugin = new WebViewPlugin();
        plugin.Init("WebView", false);
        plugin.LoadURL("https://example.com/");
        plugin.SetMargins(0, 100, 0, 0);
        plugin.SetVisibility(true);
        // The plug-in's layout is the content view's first child, and the WebView is that layout's
        // first child.
        WebView webView = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        System.out.println("Page loaded: " + shadowOf(webView).getLastLoadedUrl());
        plugin.EvaluateJS("Unity.call('ready')");
        // EvaluateJS loads the script as a javascript: URL, so this prints that URL and not a
        // result.
        System.out.println("Script run: " + shadowOf(webView).getLastLoadedUrl());
        ((WebViewPluginInterface) shadowOf(webView).getJavascriptInterface("Unity")).call("ready");
        // Runs what the calls queued on the main looper before Destroy takes the view away.
        shadowOf(Looper.getMainLooper()).idle();
        plugin.Destroy();

        // Paused, as when the player leaves the game, because nothing shows while the app is
        // resumed.
        AndroidNotification.onNotificationPause(activity, "");
        AndroidNotification.setNotification("lives", 1, activity, new int[] {1, 2}, Activity.class.getName(),
                "Lives", "Your lives are full&&Come back and play", null);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        for (int hour = 1; hour <= 2; hour++)
        {
            // Each hour of looper time passes one delay, so hour 1 prints the first entry and hour
            // 2 the second, under the same id.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
            Notification notification = shadowOf(manager).getNotification(1);
            System.out.println("Notification after " + hour + " h: " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " - " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
    }
}
