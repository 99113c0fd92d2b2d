package com.zendenex.app.webviews;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.zendenex.app.MainActivity;
import com.zendenex.app.model.logging.ILogger;

/**
 * Chrome client of the app's WebView: writes the page's console messages to the app log and tells
 * the activity when the page has loaded.
 */
public class MySystemWebChromeClient extends WebChromeClient
{
    private final ILogger logger;
    private final MainActivity mainActivity;

    public MySystemWebChromeClient(ILogger logger, MainActivity mainActivity)
    {
        this.logger = logger;
        this.mainActivity = mainActivity;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage)
    {
        logger.Info("WebView console: %s (%s:%d)", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress)
    {
        if (newProgress == 100)
        {
            mainActivity.onPageLoaded();
        }
    }
}
