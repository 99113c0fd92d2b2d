/*
 * Builds and owns a MySystemWebView inside the given container and exposes it through IWebView.
 * The constructor creates the key dispatcher first, then the view, adds it to the container and
 * applies settings; the view routes key events back through onDispatchKeyEvent to the dispatcher.
 * Script runs through sendJavaScript, which posts to the view's thread, and sendJavascriptEvent
 * builds a DOM CustomEvent but stays silent until loadUrl has been called once.
 */
package com.zendenex.app.webviews;

import android.content.Context;
import android.graphics.Color;
import android.net.http.SslCertificate;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendenex.app.EmptyStringCallback;
import com.zendenex.app.MainActivity;
import com.zendenex.app.model.logging.ILogger;

public class NativeWebView implements IWebView
{
    private WebView webView;
    private WebViewKeyDispatcher keyDispatcher;

    /**
     * Creates the System WebView
     * @param context An android Context (Application or Activity).
     * @param logger A logger instance, to receive log messages.
     * @param mainActivity The current MainActivity instance.
     * @param webViewContainer A ViewGroup mainWebViewContainer that will hold the default WebView inside it.
     */
    public NativeWebView(Context context, ILogger logger, MainActivity mainActivity, ViewGroup webViewContainer)
    {
        // Built before the view, because the view is given this object as its engine and sends key
        // events to onDispatchKeyEvent, which reads keyDispatcher.
        keyDispatcher = new WebViewKeyDispatcher(mainActivity, this, logger);

        webView = new MySystemWebView(context, logger, mainActivity, this);
        webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // This will place under the constraintlayout
        webViewContainer.addView(webView, new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        this.init();
    }

    public void init()
    {
        this.initWebViewSettings();

        // Taking focus lets key events reach the view's dispatchKeyEvent; the transparent
        // background lets the container show through until the page paints.
        webView.requestFocusFromTouch();
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    public void onResume()
    {
        webView.onResume();
    }

    @Override
    public void addJavascriptInterface(Object object, String name)
    {
        webView.addJavascriptInterface(object, name);
    }

    @Override
    public void sendJavaScript(final String javascript) {
        // Null is rejected at once, before posting, so the failure surfaces in the caller rather
        // than later on the UI thread.
        if (javascript == null)
            throw new IllegalArgumentException("url");

        // Evaluate on the WebView's UI thread
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(javascript, new EmptyStringCallback());
            }
        });
    }

    /**
     * Set by the first loadUrl and never cleared; sendJavascriptEvent drops events while it is
     * false.
     */
    private boolean loaded;
    @Override
    public void loadUrl(String url)
    {
        webView.loadUrl(url);
        loaded = true;
    }

    @Override
    public void destroy()
    {
        webView.destroy();
    }

    @Override
    public void sendJavascriptEvent(String eventName)
    {
        if (!loaded)
        {
            return;
        }

        // For example, eventName resume produces document.dispatchEvent(new
        // CustomEvent("resume",{})); and the script is then posted like any other.
        this.sendJavaScript("document.dispatchEvent(new CustomEvent(\"" + eventName + "\",{}));");
    }

    public String getURL()
    {
        return webView.getUrl();
    }

    public SslCertificate getCurrentCertificate()
    {
        return webView.getCertificate();
    }

    public boolean onDispatchKeyEvent(KeyEvent event)
    {
        return keyDispatcher.onDispatchKeyEvent(event);
    }

    /**
     * Static and public so the same baseline can be applied to any WebView: script and DOM storage
     * on, cross-origin access from file URLs off, and geolocation, database storage and saved form
     * data and passwords off.
     */
    public static void setCommonSettings(Context context, final WebView webView, final WebSettings settings)
    {
        try
        {
            // The try block keeps a failure here from skipping the settings below.
            WebView.setWebContentsDebuggingEnabled(false);
        }
        catch (Exception e)
        {
            // DO NOTHING
        }

        // setSafeBrowsingEnabled exists only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            settings.setSafeBrowsingEnabled(false);
        }
        settings.setJavaScriptEnabled(true);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);

        settings.setDatabaseEnabled(false);
        settings.setDomStorageEnabled(true);

        settings.setGeolocationEnabled(false);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
    }

    /**
     * Initializes the settings for the WebView
     */
    private void initWebViewSettings()
    {
        // Zero leaves the initial scale to the WebView's default.
        webView.setInitialScale(0);
        webView.setVerticalScrollBarEnabled(false);
        webView.setScrollbarFadingEnabled(true);

        WebSettings settings = webView.getSettings();

        setCommonSettings(webView.getContext(), webView, settings);

        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);

        settings.setUseWideViewPort(true);
        // Media may start without a user gesture, so pages can autoplay.
        settings.setMediaPlaybackRequiresUserGesture(false);

        settings.setAllowFileAccess(true);
    }

    @Override
    public View getView()
    {
        return webView;
    }
}
