/*
 * Hosts one WebView over the current Unity activity and bridges it to a Unity game object. Init
 * creates the view on the UI thread, hidden, inside a static full-screen FrameLayout added above
 * the Unity content. It also installs a layout listener that reports keyboard visibility to Unity.
 * Every other view method posts to the UI thread and does nothing until that view exists. Link
 * handling loads http, https, file and javascript URLs in place, forwards unity: URLs to Unity
 * through WebViewPluginInterface, and hands other schemes to the system. When a store page starts
 * loading, it also fires a market intent built from the page's id parameter. getInstalledAppList
 * reports installed packages matching two name markers as a "~"-separated string.
 */
package com.ralrozo.an.androidlocalnotification;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.util.List;

/**
 * Each instance owns at most one WebView; the static layout is shared by every instance in the
 * process.
 */
public class WebViewPlugin
{
    /// The webview
    private WebView mWebView;

    /// The plugin interface for webview
    private WebViewPluginInterface mWebViewPlugin;

    /// The main layout to put the webview in
    private static FrameLayout layout = null;

    /**
     * Set by LoadURL and read only for logging in onPageStarted.
     */
    private String homeURL = null;

    /// The listener that tells Unity whether the keyboard shows
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener = null;

    /// Accessor to check if the plugin is initialized
    public boolean IsInitialized()
    {
        // Becomes true only after the runnable posted by Init has run on the UI thread, so it can
        // still be false right after Init returns.
        return (mWebView != null);
    }

    /// Create and initialize an android webview...
    /// This method will create the webview with the given parameters
    public void Init(final String gameObject,final boolean transparent)
    {
        // Init is called off the UI thread, so view creation is posted to it while the keyboard
        // listener below is set up on the calling thread.
        final Activity a = UnityPlayer.currentActivity;
        final WebViewPlugin self = this;

        a.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Already created
                                if (mWebView != null)
                                    return;

                                // Create the webview
                                final WebView webView = new WebView(a);
                                // Starts hidden; SetVisibility(true) shows it.
                                webView.setVisibility(View.GONE);
                                webView.setFocusable(true);
                                webView.setFocusableInTouchMode(true);
                                webView.setWebChromeClient(new WebChromeClient());
                                // The same interface object is exposed to page JavaScript as
                                // "Unity" and used below to forward unity: URLs.
                                mWebViewPlugin = new WebViewPluginInterface(self, gameObject);

                                // Bind web client
                                webView.setWebViewClient(new WebViewClient()
                                {
                                    @Override
                                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
                                    {
                                        System.out.println("====WebView Error = " + error.toString());
                                        // Only a failed main-frame load swaps the page for
                                        // about:blank; failed subresources leave the page as it
                                        // is.
                                        if (request.isForMainFrame())
                                            webView.loadUrl("about:blank");
                                        super.onReceivedError(view, request, error);
                                    }

                                    @Override
                                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
                                    {
                                        String shouldUrl = request.getUrl().toString();
                                        System.out.println("====WebView Overloading URL = " + request.getUrl());

                                        // Store URLs load inside the WebView so onPageStarted sees
                                        // them and can fire the market intent.
                                        if (shouldUrl.contains("play.google"))
                                        {
                                            return false;
                                        }


                                        // Returning false lets the WebView load these schemes
                                        // itself.
                                        if (shouldUrl.startsWith("http://")
                                                || shouldUrl.startsWith("https://")
                                                || shouldUrl.startsWith("file://")
                                                || shouldUrl.startsWith("javascript:"))
                                            return false;

                                        if (shouldUrl.startsWith("unity:"))
                                        {
                                            // Strips the 6-character "unity:" prefix, e.g.
                                            // "unity:jump" sends "jump" to the CallFromJS method.
                                            final String message = shouldUrl.substring(6);
                                            mWebViewPlugin.call("CallFromJS", message);
                                        }
                                        else
                                        {
                                            // Any other scheme goes to the system as ACTION_VIEW;
                                            // if no app handles it, the failure is only logged,
                                            // and returning true stops the WebView from loading
                                            // it.
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(shouldUrl));
                                            try
                                            {
                                                view.getContext().startActivity(intent);
                                            }
                                            catch (ActivityNotFoundException e)
                                            {
                                                System.out.println("====WebView No app for URL = " + shouldUrl);
                                            }
                                        }

                                        return true;
                                    }

                                    @Override
                                    public void onPageStarted(WebView view, String url, Bitmap favicon)
                                    {
                                        System.out.println("====WebView Pagestarted URL = " + url);
                                        if(url.contains("play.google"))
                                        {
                                            StringBuilder sb = new StringBuilder();
                                            sb.append("market://details?id=");
                                            String str = getPackageName(url);
                                            if(!str.isEmpty())
                                            {
                                                sb.append(str);
                                                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()));
                                                try
                                                {
                                                    view.getContext().startActivity(intent);
                                                }
                                                catch (ActivityNotFoundException e)
                                                {
                                                    System.out.println("====WebView No app for URL = " + sb.toString());
                                                }
                                                System.out.println("====WebView load url = " + homeURL + " ===== " + sb.toString());
                                            }
                                        }
                                    }
                                });
                                // Page scripts see this as window.Unity, and only its
                                // @JavascriptInterface method call(message) is reachable from
                                // them.
                                webView.addJavascriptInterface(mWebViewPlugin, "Unity");

                                // Configure the webview
                                WebSettings settings = webView.getSettings();
                                settings.setSupportZoom(false);
                                settings.setJavaScriptEnabled(true);

                                // The file-URL access setters exist from API 16, so older versions
                                // keep their defaults.
                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                {
                                    settings.setAllowUniversalAccessFromFileURLs(false);
                                    settings.setAllowFileAccessFromFileURLs(false);
                                }

                                settings.setDatabaseEnabled(true);
                                settings.setDomStorageEnabled(true);
                                // Web databases are stored under the app-private "databases"
                                // directory.
                                settings.setDatabasePath(webView.getContext().getDir("databases", Context.MODE_PRIVATE).getPath());

                                if (transparent)
                                    webView.setBackgroundColor(Color.TRANSPARENT);

                                // Created once per process and kept across Destroy, so later Init
                                // calls add their WebView to the same container.
                                if (layout == null)
                                {
                                    layout = new FrameLayout(a);
                                    a.addContentView(layout,
                                            new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                                    FrameLayout.LayoutParams.MATCH_PARENT));
                                    layout.setFocusable(true);
                                    layout.setFocusableInTouchMode(true);
                                }

                                layout.addView(webView,
                                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));

                                // Assigned last, so IsInitialized and the other methods see the
                                // view only once it is configured and attached.
                                mWebView = webView;
                            }
                        }
        );
        final View activityRootView = a.getWindow().getDecorView().getRootView();
        // Removes the previous instance's listener so repeated Init calls do not stack listeners.
        activityRootView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
        keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                Rect r = new Rect();
                activityRootView.getWindowVisibleDisplayFrame(r);

                Display display = a.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                // Root height minus visible frame height, e.g. root 1920 and visible 1100 gives
                // 820, which is more than 1920/3 = 640, so the keyboard counts as shown.
                int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff > size.y / 3)
                {
                    System.out.println("====WebView height true = " + heightDiff + " " + (size.y / 3));
                    // Sent on every layout pass, so Unity may get the same value many times in a
                    // row.
                    UnityPlayer.UnitySendMessage(gameObject, "SetKeyboardVisible", "true");
                }
                else
                {
                    UnityPlayer.UnitySendMessage(gameObject, "SetKeyboardVisible", "false");
                }
            }
        };
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
    }

    /**
     * Returns the text after the first "?id=" up to the first "&", e.g.
     * "...details?id=com.a.b&hl=en" gives "com.a.b"; an empty URL or one without "?id=" gives "".
     */
    private static String getPackageName(String url)
    {
        int ind = url.indexOf("?id=") + 4;
        System.out.println("====param index = " + ind);
        String str = "";
        if(url.isEmpty() || (!url.contains("?id=")))
        {
            return str;
        }
        String param1 = url.substring(0,url.indexOf("?id=") + 4);
        // Deletes the prefix up to and including "?id=", leaving the id and any later parameters.
        param1 = url.replace(param1,"");
        System.out.println("====Param1 = " + param1);

        if(param1.contains("&"))
        {
            // Drops everything from the first "&" on, so only the id value remains.
            String param2 = param1.substring(param1.indexOf("&"),param1.length());
            param1 = param1.replace(param2,"");
        }
        str = param1;
        System.out.println("===Final = " + str);
        return str;
    }

    /// Cleanup the webview
    public void Destroy()
    {
        // Removes the keyboard listener, detaches and destroys the view, and clears the field so
        // other methods become no-ops; the shared layout stays attached.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
                                                  {
                                                      @Override
                                                      public void run()
                                                      {
                                                          if (mWebView == null)
                                                              return;

                                                          UnityPlayer.currentActivity.getWindow().getDecorView().getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
                                                          layout.removeView(mWebView);
                                                          mWebView.destroy();
                                                          mWebView = null;
                                                      }
                                                  }
        );
    }

    /// Evaluate javascript code in the webview
    public void EvaluateJS(final String js)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
                                                  {
                                                      @Override
                                                      public void run()
                                                      {
                                                          if (mWebView == null)
                                                              return;

                                                          // Runs the script in the current page by loading a
                                                          // javascript: URL.
                                                          mWebView.loadUrl("javascript:" + js);
                                                      }
                                                  }
        );
    }

    /// Go back in the webview
    public void GoBack()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
                                                  {
                                                      @Override
                                                      public void run()
                                                      {
                                                          if (mWebView == null)
                                                              return;

                                                          mWebView.goBack();
                                                      }
                                                  }
        );
    }

    /// Go forward in the webview
    public void GoForward()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
                                                  {
                                                      @Override
                                                      public void run()
                                                      {
                                                          if (mWebView == null)
                                                              return;

                                                          mWebView.goForward();
                                                      }
                                                  }
        );
    }

    /// Load an url in the webview
    public void LoadURL(final String url)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
                                                  {
                                                      @Override
                                                      public void run()
                                                      {
                                                          if (mWebView == null)
                                                              return;

                                                          // Remembered before loading so onPageStarted can log
                                                          // it.
                                                          homeURL = url;
                                                          mWebView.loadUrl(url);
                                                      }
                                                  }
        );
    }

    /// This will change the view size of the webview
    public void SetMargins(int left,int top,int right,int bottom)
    {
        // Built on the caller's thread; margins are in pixels and shrink the full-size view on
        // each side.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);

        params.setMargins(left,top,right,bottom);

        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
                                                  {
                                                      @Override
                                                      public void run()
                                                      {
                                                          if (mWebView == null)
                                                              return;

                                                          mWebView.setLayoutParams(params);
                                                      }
                                                  }
        );
    }

    /// This will show/hide the webview of the page
    public void SetVisibility(final boolean visibility)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
                                                  {
                                                      @Override
                                                      public void run()
                                                      {
                                                          if (mWebView == null)
                                                              return;

                                                          if (visibility)
                                                          {
                                                              mWebView.setVisibility(View.VISIBLE);
                                                              // Focus goes to the container and then to the view
                                                              // so keyboard input reaches the page.
                                                              layout.requestFocus();
                                                              mWebView.requestFocus();
                                                          }
                                                          else
                                                          {
                                                              mWebView.setVisibility(View.GONE);
                                                          }
                                                      }
                                                  }
        );
    }

    /**
     * Each matching package has its known prefix removed and gets a trailing "~", so two matches
     * give "a~b~" and none gives ""; a name containing both markers is handled only by the first
     * branch.
     */
    public String getInstalledAppList()
    {
        String str = new String();
        final PackageManager pm = UnityPlayer.currentActivity.getPackageManager();


        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo packageInfo : packages)
        {
            String packageName = packageInfo.packageName;
            if(packageName.contains("ralrozo"))
            {
                String appName = packageName.replace("com.ralrozo.an.", "");
                appName = appName.replace("com.ralrozo.","");
                str = str.concat(appName + "~");
            }
            else if(packageName.contains("igt"))
            {
                String appName = packageName.replace("igt.","");
                str = str.concat(appName + "~");
            }
        }
        System.out.println("====WebView All Apps = " + str);
        return str;
    }
}
