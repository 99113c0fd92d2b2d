/*
 * Immutable description of one storage location offered to the script. The path is an absolute
 * file path or a URI string, and the id is a volume UUID or a placeholder such as
 * "%externalstorage%". Only name and id are exposed to the script.
 */
package com.zendenex.app.sync.data;

import android.webkit.JavascriptInterface;

import java.io.File;

public class ExternalStorageInfo {

    private final String path;
    private final String uuid;
    private final String name;

    public ExternalStorageInfo(String path, String uuid, String name) {
        this.path = path;
        this.uuid = uuid;
        this.name = name;
    }

    public ExternalStorageInfo(File dir, String uuid, String name) {
        this(dir.getAbsolutePath(), uuid, name);
    }

    @JavascriptInterface
    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    @JavascriptInterface
    public String getUuid() {
        return uuid;
    }

}
