/*
 * An ArrayList of download info whose size, isEmpty and get are re-declared only to carry
 * @JavascriptInterface, so page script can walk the list; their behavior is the same as
 * ArrayList's.
 */
package com.zendenex.app.download;

import android.webkit.JavascriptInterface;

import java.util.ArrayList;

public class ManagerDownloadInfoList extends ArrayList<ManagerDownloadInfo> {
    @Override
    @JavascriptInterface
    public int size() {
        return super.size();
    }

    @Override
    @JavascriptInterface
    public boolean isEmpty() {
        return super.isEmpty();
    }
    @Override
    @JavascriptInterface
    public ManagerDownloadInfo get(int index) {
        return super.get(index);
    }
}
