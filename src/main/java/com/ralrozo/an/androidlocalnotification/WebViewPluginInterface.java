/*
 * Bridges messages from page JavaScript and from the WebView client to a Unity game object,
 * switching to the UI thread and sending only while the owning plugin still has a WebView.
 */
package com.ralrozo.an.androidlocalnotification;

import android.webkit.JavascriptInterface;

import com.unity3d.player.UnityPlayer;

class WebViewPluginInterface
{
    private String mGameObject;
    private WebViewPlugin mPlugin;

    public WebViewPluginInterface(WebViewPlugin plugin, String gameObject)
    {
        mPlugin = plugin;
        mGameObject = gameObject;
    }

    /**
     * Only this overload is callable from page scripts, as Unity.call(message), and it always
     * targets CallFromJS.
     */
    @JavascriptInterface
    public void call(final String message)
    {
        call("CallFromJS", message);
    }
    public void call(final String method, final String message)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
                                                  {
                                                      @Override
                                                      public void run()
                                                      {
                                                          // Checked when the runnable runs rather than when it
                                                          // is posted, so messages queued before Destroy are
                                                          // dropped.
                                                          if (mPlugin.IsInitialized())
                                                          {
                                                              UnityPlayer.UnitySendMessage(mGameObject, method, message);
                                                          }
                                                      }
                                                  }
        );
    }
}
