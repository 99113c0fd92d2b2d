/*
 * Stand-in for the upload service library's OkHttp stack (net.gotev uploadservice-okhttp 4.x),
 * which no registry serves. Written from this app's callers; not the library's code.
 */
package net.gotev.uploadservice.okhttp;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The HTTP client uploads go through.
 */
public class OkHttpStack {

    private final OkHttpClient client;

    public OkHttpStack(OkHttpClient client) {
        this.client = client;
    }

    public Call newCall(Request request) {
        return client.newCall(request);
    }
}
