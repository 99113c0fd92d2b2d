package com.zendenex.app.apiinteraction;

/**
 * Callback for an asynchronous call. A response built around an inner one passes its errors on to
 * that inner response unless onError is overridden; results are never passed on by default.
 */
public class Response<T> {

    private final Response<?> innerResponse;

    public Response() {
        this(null);
    }

    public Response(Response<?> innerResponse) {
        this.innerResponse = innerResponse;
    }

    public void onResponse(T response) {

    }

    public void onError(Exception ex) {
        if (innerResponse != null) {
            innerResponse.onError(ex);
        }
    }
}
