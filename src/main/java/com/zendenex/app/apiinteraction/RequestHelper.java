/*
 * Turns an HttpRequest into an OkHttp request, runs it on the client held by MainApp, and feeds
 * the result into a Response<String>. getString enqueues calls that OkHttp's dispatcher runs
 * concurrently, while getStringSerialRequest runs blocking calls one after another on its own
 * thread. Both build the request on the caller's thread first and share one failure path and one
 * delivery path. A request given a tag can later be cancelled with cancelRequestsWithTag, after
 * which its failure is not reported. A request that cannot be built is reported to onError
 * synchronously, before the method returns.
 */
package com.zendenex.app.apiinteraction;

import android.content.Context;

import com.zendenex.app.MainApp;
import com.zendenex.app.apiinteraction.http.HttpRequest;
import com.zendenex.app.model.logging.ILogger;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * Runs HttpRequests on the app's shared OkHttpClient and answers with the response body as text.
 * Answers arrive on a background thread. A status outside 2xx is reported through onError, with the
 * status code in the exception message. Cancelled requests are not answered.
 */
public class RequestHelper {

    // Serial requests run one at a time on this thread, in the order they were made.
    private static final ExecutorService serialExecutor = Executors.newSingleThreadExecutor();

    /**
     * Passes a null tag, so requests sent this way can never be matched by cancelRequestsWithTag.
     */
    public static void getString(Context context, HttpRequest request, ILogger logger, Response<String> response) {
        getString(context, request, logger, null, response);
    }

    public static void getString(Context context, HttpRequest request, final ILogger logger, String tag, final Response<String> response) {
        Request httpRequest;

        // Building can throw IllegalArgumentException, for example on a URL OkHttp cannot parse or
        // a GET that carries content; the response hears of it on the calling thread and nothing
        // is sent.
        try {
            httpRequest = buildRequest(request, tag);
        } catch (IllegalArgumentException ex) {
            response.onError(ex);
            return;
        }

        // enqueue returns at once; the dispatcher runs the call on its own threads and invokes
        // exactly one of the two callback methods when the call ends.
        getOkHttpClient(context).newCall(httpRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onRequestFailed(call, e, logger, response);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response httpResponse) {
                deliverResponse(call, httpResponse, logger, response);
            }
        });
    }

    public static void getStringSerialRequest(Context context, HttpRequest request, final ILogger logger, String tag, final Response<String> response) {
        final OkHttpClient client = getOkHttpClient(context);
        final Request httpRequest;

        try {
            httpRequest = buildRequest(request, tag);
        } catch (IllegalArgumentException ex) {
            response.onError(ex);
            return;
        }

        // The single thread makes each serial request wait until the previous one has finished,
        // including reading its body, so one slow request delays every serial request queued after
        // it.
        serialExecutor.execute(() -> {
            Call call = client.newCall(httpRequest);
            okhttp3.Response httpResponse;

            try {
                // execute blocks this thread; a cancelled call surfaces here as an IOException,
                // which onRequestFailed then drops.
                httpResponse = call.execute();
            } catch (IOException e) {
                onRequestFailed(call, e, logger, response);
                return;
            }

            deliverResponse(call, httpResponse, logger, response);
        });
    }

    /**
     * Looks at calls still waiting in the dispatcher and at running ones, which include blocking
     * serial calls in progress; serial requests still waiting on serialExecutor have no Call yet,
     * so they are not found and run later.
     */
    public static void cancelRequestsWithTag(Context context, ILogger logger, String tag) {
        OkHttpClient client = getOkHttpClient(context);
        int cancelled = 0;

        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
                cancelled++;
            }
        }

        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
                cancelled++;
            }
        }

        logger.Debug("RequestHelper: cancelled %d requests with tag %s", cancelled, tag);
    }

    /**
     * Requires the application object to be MainApp; any other Application class fails the cast
     * with ClassCastException.
     */
    private static OkHttpClient getOkHttpClient(Context context) {
        return ((MainApp) context.getApplicationContext()).getOkHttpClient();
    }

    private static Request buildRequest(HttpRequest request, String tag) {
        Request.Builder builder = new Request.Builder()
                .url(request.getUrl())
                .tag(tag);

        if (request.getRequestHeaders() != null) {
            for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
        }

        // Upper-cased because OkHttp compares method names exactly, so a method set as "post"
        // still gets the empty-body rule below.
        String method = request.getMethod().toUpperCase();
        // MediaType.parse returns null for a malformed type, and the body is then sent with no
        // Content-Type.
        MediaType contentType = request.getRequestContentType() == null ? null : MediaType.parse(request.getRequestContentType());
        RequestBody body = null;

        if (request.getRequestContent() != null) {
            body = RequestBody.create(request.getRequestContent(), contentType);
        } else if (method.equals("POST") || method.equals("PUT") || method.equals("PATCH")) {
            // These methods need a body, so an empty one is sent.
            body = RequestBody.create(new byte[0], contentType);
        }

        // OkHttp rejects a body on GET or HEAD and a missing body on POST, PUT or PATCH; the
        // branches above cover the second case, while a GET with content throws
        // IllegalArgumentException into the caller's catch.
        return builder.method(method, body).build();
    }

    private static void onRequestFailed(Call call, IOException e, ILogger logger, Response<String> response) {
        // Cancellation also ends in an IOException; checking isCanceled keeps cancelled requests
        // away from both the log and onError.
        if (call.isCanceled()) {
            return;
        }

        logger.Error("RequestHelper: %s %s failed: %s", call.request().method(), call.request().url().encodedPath(), e.getMessage());
        response.onError(e);
    }

    private static void deliverResponse(Call call, okhttp3.Response httpResponse, ILogger logger, Response<String> response) {
        String body;

        // try-with-resources closes the body on every path, which frees the connection; the body
        // is read before the status check, so an error body is read and then discarded.
        try (ResponseBody responseBody = httpResponse.body()) {
            body = responseBody == null ? "" : responseBody.string();
        } catch (IOException e) {
            onRequestFailed(call, e, logger, response);
            return;
        }

        if (!httpResponse.isSuccessful()) {
            logger.Error("RequestHelper: %s %s returned HTTP %d", call.request().method(), call.request().url().encodedPath(), httpResponse.code());
            // Example: a 404 with the reason phrase Not Found reaches onError as IOException("HTTP
            // 404 Not Found").
            response.onError(new IOException("HTTP " + httpResponse.code() + " " + httpResponse.message()));
            return;
        }

        response.onResponse(body);
    }
}
