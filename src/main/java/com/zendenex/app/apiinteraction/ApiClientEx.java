/*
 * Adds nothing to ApiClient: its one constructor passes the server info, context, logger, executor
 * service and local asset helper unchanged to the ApiClient constructor, so every behaviour comes
 * from ApiClient.
 */
package com.zendenex.app.apiinteraction;

import android.content.Context;

import com.zendenex.app.model.apiclient.ServerInfo;
import com.zendenex.app.model.logging.ILogger;
import com.zendenex.app.sync.data.LocalAssetHelper;

import java.util.concurrent.ExecutorService;

/**
 * The ApiClient that ConnectionManager creates, one per server.
 */
public class ApiClientEx extends ApiClient {

    public ApiClientEx(ServerInfo serverInfo,
                       Context context,
                       ILogger logger,
                       ExecutorService executorService,
                       LocalAssetHelper localAssetHelper) {
        super(serverInfo, context, logger, executorService, localAssetHelper);
    }
}
