package com.zendenex.app.webviews;

/**
 * Runs a script string in the hosted page; implementations reject null.
 */
public interface ISendJavaScript
{
    /**
     * @param javascript A Javascript String to inject into the web page.
     */
    void sendJavaScript(String javascript);
}
