package com.zendenex.app.webviews;

import android.content.Context;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Toast;

import com.zendenex.app.MainActivity;
import com.zendenex.app.model.logging.ILogger;

/*
 * System WebView that installs the app's own clients and forwards key events
 * to the hosting IWebView engine.
 */
public class MySystemWebView extends WebView
{
    private Context mContext;
    private ILogger logger;
    private final MainActivity activity;
    private IWebView engine;

    /***
     * 
     * @param context An android Context (either Application or Activity level).
     * @param logger A logger instance to receive log messages.
     * @param activity The active MainActivity.
     * @param engine The IWebView engine that is hosting this System WebView implementation.
     */
    public MySystemWebView(Context context, ILogger logger, MainActivity activity, IWebView engine)
    {
        // Fields must be assigned before the client factories below run, since they read logger
        // and activity.
        super(context);

        this.mContext = context;
        this.logger = logger;
        this.activity = activity;
        this.engine = engine;

        this.setWebViewClient(CreateSystemWebViewClient()); // Custom client intercepting/overriding rendering and clicking of anchor/href URLs.
        this.setWebChromeClient(CreateChromeClient());
    }

    /**
     * Public so a subclass can supply its own clients; called from the constructor, before
     * subclass fields are set.
     */
    public MySystemWebChromeClient CreateChromeClient()
    {
        return new MySystemWebChromeClient(this.logger, this.activity);
    }

    public MySystemWebViewClient CreateSystemWebViewClient()
    {
        return new MySystemWebViewClient(this.logger, this.activity);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Engine gets first refusal; consumed keys never reach the page's own key handling.
        if (engine.onDispatchKeyEvent(event))
            return  true;

        // If the engine did not consume the key, fall back to the default system behaviour
        return super.dispatchKeyEvent(event);
    }

    private void toast(String message)
    {
        Toast.makeText(this.mContext, message, Toast.LENGTH_SHORT).show();
    }
}
