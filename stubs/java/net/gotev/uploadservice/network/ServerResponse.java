/*
 * Stand-in for the upload service library's ServerResponse (net.gotev uploadservice 4.x), which
 * no registry serves. Written from this app's callers; not the library's code.
 */
package net.gotev.uploadservice.network;

import java.util.Map;

/**
 * The server's answer to a finished upload.
 */
public class ServerResponse {

    public final int code;
    public final byte[] body;
    public final Map<String, String> headers;

    public ServerResponse(int code, byte[] body, Map<String, String> headers) {
        this.code = code;
        this.body = body;
        this.headers = headers;
    }
}
