/*
 * Checks WebViewPlugin in a Robolectric activity, where one shared layout in the content view
 * holds each plug-in's WebView, and reads results back through the view tree and ShadowWebView.
 * Messages to Unity are caught by redirecting System.out, because UnityPlayer.UnitySendMessage
 * prints each one as a line. setUp installs that capture after Init, and tearDown restores the
 * real stream. The WebViewClient's callbacks are called directly with hand-built requests to check
 * which URLs the page loads itself, which go to Unity and which leave for other apps.
 */
package com.ralrozo.an.androidlocalnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class WebViewPluginTest
{
    /**
     * Holds everything printed during a test, which is how messages sent through UnityPlayer reach
     * the assertions.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private Activity activity;
    private ViewGroup layout;
    private WebViewPlugin plugin;

    @Before
    public void setUp()
    {
        // the shared layout is static and outlives each test's activity
        ReflectionHelpers.setStaticField(WebViewPlugin.class, "layout", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        plugin = new WebViewPlugin();
        // "Game" is the game object that every UnitySendMessage line must name, as unityGot
        // expects.
        plugin.Init("Game", true);
        layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Installed after Init, so only what the test itself triggers lands in the buffer.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void tearDown()
    {
        // Restores the real stream so later tests and the runner print normally.
        System.setOut(stdout);
    }

    private WebView webView()
    {
        return (WebView) layout.getChildAt(0);
    }

    private ShadowWebView shadow()
    {
        return shadowOf(webView());
    }

    private boolean unityGot(String method, String message)
    {
        // Matches a whole line up to its separator, so "hello" does not also match a longer
        // message such as "hello2".
        return out.toString().contains("UnitySendMessage Game " + method + " " + message + System.lineSeparator());
    }

    private static WebResourceRequest request(String url, boolean mainFrame)
    {
        // Every boolean method answers mainFrame and every other answers the parsed url, so only
        // isForMainFrame and getUrl give usable values.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? mainFrame : Uri.parse(url));
    }

    private Intent nextStartedActivity()
    {
        // Takes the oldest recorded activity start, or null when none is left, so each check sees
        // one start.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void initCreatesOneHiddenConfiguredWebViewInTheSharedLayout()
    {
        // A second Init on the same plug-in adds no view: together with the other plug-in's
        // WebView the layout holds two children.
        plugin.Init("Game", true);
        WebViewPlugin other = new WebViewPlugin();
        other.Init("Other", false);

        assertTrue(plugin.IsInitialized());
        assertEquals(2, layout.getChildCount());
        // Init leaves the view hidden until SetVisibility(true).
        assertEquals(View.GONE, webView().getVisibility());
        WebSettings settings = webView().getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertFalse(settings.supportZoom());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getDatabaseEnabled());
        assertTrue(shadow().getJavascriptInterface("Unity") instanceof WebViewPluginInterface);
    }

    @Test
    public void loadUrlLoadsThePage()
    {
        plugin.LoadURL("https://example.com/page.html");
        assertEquals("https://example.com/page.html", shadow().getLastLoadedUrl());
    }

    @Test
    public void evaluateJsRunsTheScriptInThePage()
    {
        plugin.EvaluateJS("show(1)");
        // The script runs as a javascript: URL, the only trace ShadowWebView keeps of it.
        assertEquals("javascript:show(1)", shadow().getLastLoadedUrl());
    }

    @Test
    public void goBackAndForwardMoveThroughTheHistory()
    {
        // The shadow supplies two history entries for GoBack and GoForward to move between.
        shadow().pushEntryToHistory("https://example.com/1");
        shadow().pushEntryToHistory("https://example.com/2");
        plugin.GoBack();
        assertEquals("https://example.com/1", webView().copyBackForwardList().getCurrentItem().getUrl());
        plugin.GoForward();
        assertEquals("https://example.com/2", webView().copyBackForwardList().getCurrentItem().getUrl());
    }

    @Test
    public void setMarginsSetsTheWebViewMargins()
    {
        plugin.SetMargins(1, 2, 3, 4);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView().getLayoutParams();
        // SetMargins takes left, top, right and bottom in that order.
        assertEquals(Arrays.asList(1, 2, 3, 4), Arrays.asList(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin));
    }

    @Test
    public void setVisibilityShowsAndFocusesOrHides()
    {
        plugin.SetVisibility(true);
        assertEquals(View.VISIBLE, webView().getVisibility());
        // Showing the view also moves focus into the layout.
        assertTrue(layout.hasFocus());
        plugin.SetVisibility(false);
        assertEquals(View.GONE, webView().getVisibility());
    }

    @Test
    public void destroyRemovesTheWebViewAndLaterCallsDoNothing()
    {
        // The bridge is taken before Destroy so it can still be called after the view is gone.
        WebViewPluginInterface bridge = (WebViewPluginInterface) shadow().getJavascriptInterface("Unity");
        plugin.Destroy();
        assertFalse(plugin.IsInitialized());
        assertEquals(0, layout.getChildCount());

        // Calls after Destroy, a second Destroy included, must not throw.
        plugin.LoadURL("https://example.com");
        plugin.SetVisibility(true);
        plugin.Destroy();
        bridge.call("late");
        assertFalse(unityGot("CallFromJS", "late"));
    }

    @Test
    public void linksStayUnityLinksReachUnityOtherSchemesOpenAnIntent()
    {
        WebViewClient client = shadow().getWebViewClient();
        // These schemes, market: among them, return false, so the WebView loads them itself and no
        // app starts.
        for (String url : new String[] {"http://a.com", "https://a.com", "file:///x.html", "javascript:f()", "market://play.google.com/store"})
            assertFalse(url, client.shouldOverrideUrlLoading(webView(), request(url, true)));
        assertNull(nextStartedActivity());

        // A unity: URL is taken over: the text after "unity:" goes to Unity's CallFromJS, and no
        // activity starts.
        assertTrue(client.shouldOverrideUrlLoading(webView(), request("unity:hello", true)));
        assertTrue(unityGot("CallFromJS", "hello"));
        assertNull(nextStartedActivity());

        // Any other scheme becomes an ACTION_VIEW intent on the same URL.
        assertTrue(client.shouldOverrideUrlLoading(webView(), request("mailto:me@example.com", true)));
        Intent intent = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("mailto:me@example.com", intent.getDataString());

        // With checkActivities on, starting an activity that nothing handles fails as it would on
        // a device; the client still returns true.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView(), request("noapp:open", true)));
    }

    @Test
    public void aPlayStorePageOpensTheMarketForItsPackage()
    {
        WebViewClient client = shadow().getWebViewClient();
        client.onPageStarted(webView(), "https://play.google.com/store/apps/details?id=com.some.game&hl=en", null);
        assertEquals("market://details?id=com.some.game", nextStartedActivity().getDataString());
        client.onPageStarted(webView(), "https://play.google.com/store/apps/details?id=com.some.game", null);
        assertEquals("market://details?id=com.some.game", nextStartedActivity().getDataString());

        // A store page with no id, or an id on another host, opens nothing.
        client.onPageStarted(webView(), "https://play.google.com/store/apps", null);
        client.onPageStarted(webView(), "https://example.com/?id=com.some.game", null);
        assertNull(nextStartedActivity());

        // no store app to open it: the page stays
        shadowOf(activity.getApplication()).checkActivities(true);
        client.onPageStarted(webView(), "https://play.google.com/store/apps/details?id=com.some.game", null);
        assertNull(nextStartedActivity());
    }

    @Test
    public void aPageLoadErrorLoadsABlankPageAndAPartsErrorKeepsThePage()
    {
        plugin.LoadURL("https://example.com");
        WebResourceError error = new WebResourceError()
        {
            @Override
            public int getErrorCode()
            {
                return -2;
            }

            @Override
            public CharSequence getDescription()
            {
                return "host lookup";
            }
        };
        // A failed request that is not for the main frame, such as an image, leaves the loaded
        // page as it is.
        shadow().getWebViewClient().onReceivedError(webView(), request("https://example.com/missing.png", false), error);
        assertEquals("https://example.com", shadow().getLastLoadedUrl());
        // A failed main-frame request replaces the page with about:blank.
        shadow().getWebViewClient().onReceivedError(webView(), request("https://example.com", true), error);
        assertEquals("about:blank", shadow().getLastLoadedUrl());
    }

    @Test
    public void thePageBridgeReachesUnity()
    {
        ((WebViewPluginInterface) shadow().getJavascriptInterface("Unity")).call("score=3");
        // The bridge's argument reaches Unity unchanged as the CallFromJS message.
        assertTrue(unityGot("CallFromJS", "score=3"));
    }

    @Test
    public void keyboardVisibilityFollowsTheVisibleFrame()
    {
        View root = activity.getWindow().getDecorView();
        Rect frame = new Rect();
        root.getWindowVisibleDisplayFrame(frame);
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screen);

        // With a 1920-pixel screen, a third is 640: a root 640 pixels taller than the visible
        // frame reports the keyboard hidden, and one 641 taller reports it shown.
        root.layout(0, 0, frame.width(), frame.height() + screen.y / 3);
        // The layout events reach the plug-in through the tree observer, so one is fired by hand
        // after each layout.
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertTrue(unityGot("SetKeyboardVisible", "false"));
        assertFalse(unityGot("SetKeyboardVisible", "true"));

        root.layout(0, 0, frame.width(), frame.height() + screen.y / 3 + 1);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertTrue(unityGot("SetKeyboardVisible", "true"));
    }

    @Test
    public void installedAppListNamesTheMakersApps()
    {
        // Robolectric's package manager lists only the packages added here plus the app's own.
        for (String name : new String[] {"com.ralrozo.an.racer", "com.ralrozo.chess", "igt.slots", "com.other.app"})
            shadowOf(activity.getPackageManager()).addPackage(name);
        // The test expects packages under com.ralrozo or igt to count, each named by its last
        // segment; com.other.app is left out, and the app's own package gives
        // androidlocalnotification.
        assertEquals(new HashSet<>(Arrays.asList("androidlocalnotification", "racer", "chess", "slots")),
                new HashSet<>(Arrays.asList(plugin.getInstalledAppList().split("~"))));
        // Every name, the last included, is followed by "~"; split drops the trailing empty
        // string, so the set comparison above is unaffected.
        assertTrue(plugin.getInstalledAppList().endsWith("~"));
    }
}
