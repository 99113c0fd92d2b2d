/*
 * A string ValueCallback that ignores every value it receives.
 */
package com.zendenex.app;

import android.webkit.ValueCallback;

public class EmptyStringCallback implements ValueCallback<String> {
    @Override
    public void onReceiveValue(String s) {
        // Dummy callback
    }
}
