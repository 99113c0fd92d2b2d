/*
 * ArrayList of storage entries whose size and get are re-declared so the WebView script can call
 * them.
 */
package com.zendenex.app.sync.data;

import android.webkit.JavascriptInterface;

import java.util.ArrayList;

public class ExternalStorageInfoList extends ArrayList<ExternalStorageInfo> {

    @JavascriptInterface
    public int size() {
        return super.size();
    }

    @JavascriptInterface
    public ExternalStorageInfo get(int position) {
        return super.get(position);
    }
}
