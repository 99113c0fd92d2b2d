/*
 * Mutable holder that RequestHelper reads when it builds the OkHttp request; none of the setters
 * check their values.
 */
package com.zendenex.app.apiinteraction.http;

import java.util.HashMap;
import java.util.Map;

/**
 * Describes one HTTP request for RequestHelper. The method is GET unless set.
 */
public class HttpRequest {

    private String url;
    /**
     * Any letter case works, since RequestHelper upper-cases the method.
     */
    private String method = "GET";
    /**
     * Starts empty; a null map set later is also accepted, and RequestHelper then adds no headers.
     */
    private Map<String, String> requestHeaders = new HashMap<>();
    private String requestContentType;
    /**
     * Sent as the body when not null; when it is null, POST, PUT and PATCH get an empty body and
     * other methods get none, while content on a GET or HEAD makes the build fail.
     */
    private String requestContent;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(Map<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public String getRequestContentType() {
        return requestContentType;
    }

    public void setRequestContentType(String requestContentType) {
        this.requestContentType = requestContentType;
    }

    public String getRequestContent() {
        return requestContent;
    }

    public void setRequestContent(String requestContent) {
        this.requestContent = requestContent;
    }
}
