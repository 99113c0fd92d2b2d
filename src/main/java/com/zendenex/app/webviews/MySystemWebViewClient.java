/*
 * Routes the WebView's page navigations and certificate errors to MainActivity. Every navigation
 * the page starts is handed to launchIntent and refused in the view, so the WebView only shows
 * what the app loads itself. A certificate error is passed to handleSslError with an SslResponse,
 * which turns the activity's later answer into proceed or cancel on the held handler. Resource
 * requests are not intercepted.
 */
package com.zendenex.app.webviews;

import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zendenex.app.MainActivity;
import com.zendenex.app.apiinteraction.Response;
import com.zendenex.app.model.logging.ILogger;

public class MySystemWebViewClient extends WebViewClient
{
    private static final String LOG_TAG = "SystemWebChromeClient";

    private MainActivity mainActivity;
    private ILogger logger;


    public MySystemWebViewClient(ILogger logger, MainActivity mainActivity)
    {
        this.logger = logger;
        this.mainActivity = mainActivity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
        boolean isRedirect = false;

        // isRedirect exists only from API 24, so on older devices the log shows false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            isRedirect = request.isRedirect();
        }

        logger.Info("MySystemWebViewClient.shouldOverrideUrlLoading %s %s %s", request.getUrl(), request.isForMainFrame(), isRedirect);

        // Create an Intent to launch this URL in the Browser.
        mainActivity.launchIntent(request.getUrl(), null, null);
        return true; // Indicate WE launched this URL, and the WebView should not load it
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
    }

    // Let the activity decide whether to proceed with or cancel the connection.
    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
    {
        mainActivity.handleSslError(error, new SslResponse(handler));
    }

    /**
     * Carries the handler for one certificate error back to the activity's asynchronous answer.
     */
    public class SslResponse extends Response<Boolean>
    {
        private final SslErrorHandler handler;

        public SslResponse(SslErrorHandler handler)
        {
            this.handler = handler;
        }

        @Override
        public void onResponse(Boolean response)
        {
            // A null response throws NullPointerException when unboxed.
            if (response)
                handler.proceed();
            else
                handler.cancel();
        }

        @Override
        public void onError(Exception ex) {
            // Any failure cancels the connection, so an error never leads to loading the page.
            this.handler.cancel();
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
        // Returning null lets the WebView fetch every resource itself.
        return null;
    }
}
