/*
 * Contract for a web engine hosting the web application: loading URLs, running script and page
 * events, exposing Java objects, lifecycle, key handling and the current certificate.
 */
package com.zendenex.app.webviews;

import android.net.http.SslCertificate;
import android.view.KeyEvent;
import android.view.View;

/*
 * Common API for the WebView implementations hosting the web application.
 */
public interface IWebView extends ISendJavaScript
{
    void loadUrl(String url);
    void sendJavascriptEvent(String name);
    void addJavascriptInterface(Object object, String name);
    void onResume();
    void destroy();
    String getURL();
    View getView();
    boolean onDispatchKeyEvent(KeyEvent event);

    SslCertificate getCurrentCertificate();
}
