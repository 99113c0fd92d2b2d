/*
 * Wraps one media server's HTTP API for the Android app. It finds a reachable base address, builds
 * request URLs, attaches an authorization header and hands each request to RequestHelper, which
 * decodes JSON replies into the caller's Response through SerializedResponse. The request methods
 * build their URL with getUrl, which depends on serverAddress. While that address is null, getUrl
 * returns null and may start a background reconnect, and the method logs the missing address
 * instead of sending; methods that take a callback also pass an error to it. determineServerUrl
 * fills serverAddress by probing the server's addresses at staggered times, taking the first that
 * answers, with a one-permit semaphore holding back any overlapping lookup. Progress reports are
 * throttled by time and position, endpoint details are cached until onNetworkChanged, and image
 * URLs prefer local artwork when the file exists.
 */
package com.zendenex.app.apiinteraction;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.zendenex.app.AndroidAppHost;
import com.zendenex.app.apiinteraction.android.GsonJsonSerializer;
import com.zendenex.app.apiinteraction.http.HttpRequest;
import com.zendenex.app.model.apiclient.ConnectionMode;
import com.zendenex.app.model.apiclient.ServerInfo;
import com.zendenex.app.model.dto.BaseItemDto;
import com.zendenex.app.model.dto.ImageOptions;
import com.zendenex.app.model.dto.UserItemDataDto;
import com.zendenex.app.model.logging.ILogger;
import com.zendenex.app.model.serialization.IJsonSerializer;
import com.zendenex.app.model.session.PlaybackProgressInfo;
import com.zendenex.app.model.session.PlaybackStopInfo;
import com.zendenex.app.model.session.ProgressEvent;
import com.zendenex.app.model.sync.SyncDataRequest;
import com.zendenex.app.model.sync.SyncDataResponse;
import com.zendenex.app.model.sync.SyncJobCreationResult;
import com.zendenex.app.model.sync.SyncJobItem;
import com.zendenex.app.model.sync.SyncJobRequest;
import com.zendenex.app.model.users.UserDto;
import com.zendenex.app.sync.data.LocalAssetHelper;
import com.zendenex.app.sync.data.database.OfflineAction;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

/**
 * Api client, only main api logic should be placed here
 */
public class ApiClient {

    /**
     * Connection details for one server (addresses, access token, user id, last connection mode).
     * Replaced through setServerInfo and read throughout; the getters that use it, apart from
     * getAccessToken, assume it is non-null.
     */
    private ServerInfo serverInfo;
    /**
     * Starts as epoch milliseconds at construction. getAudioStreamUrl uses it as PlaySessionId and
     * then increments it, so successive stream URLs get distinct ids, e.g. 1000 and then 1001.
     */
    private long startingPlaySession;
    /**
     * Base address picked by determineServerUrl; null means none is known, which makes getUrl
     * return null. setServerInfo clears it when the server changes, onNetworkChanged clears it,
     * and so does a lookup in which every address fails.
     */
    private String serverAddress;

    private final ILogger logger;
    private final Context context;
    private final Executor executor;
    private final LocalAssetHelper localAssetHelper;
    private final IJsonSerializer jsonSerializer;
    /**
     * Holds one permit. determineServerUrl takes it, and ConnectionCallback gives it back once an
     * address is reached or every probe has failed, so a second lookup waits until the first is
     * settled.
     */
    private final Semaphore serverUrlLock;

    /**
     * Cached reply of System/Endpoint, filled by getEndpointInfo and dropped by onNetworkChanged
     * so that the next call asks the server again.
     */
    private EndpointInfo endpointInfo;

    /**
     * Wall-clock milliseconds of the last TimeUpdate report sent. A value of 0 makes the elapsed
     * time huge, so the next TimeUpdate is always sent.
     */
    private long lastPlaybackProgressReport = 0;
    /**
     * Position in ticks at the last report sent. Together with the elapsed time it predicts where
     * playback should be now.
     */
    private long lastPlaybackProgressReportTicks = 0;

    // used to make sure we don't get in an endless reconnection loop
    private int automaticRetryCount = 0;

    /**
     * Stores its collaborators and creates its own JSON serializer and a one-permit lock. No
     * address is known yet, so the first getUrl call returns null and starts a lookup.
     */
    protected ApiClient(
            ServerInfo serverInfo,
            Context context,
            ILogger logger,
            Executor executor,
            LocalAssetHelper localAssetHelper) {

        this.serverInfo = serverInfo;
        // Keeps the application context, which lives as long as the process, rather than whatever
        // shorter-lived context the caller passed in.
        this.context = context.getApplicationContext();
        this.logger = logger;
        this.executor = executor;
        this.localAssetHelper = localAssetHelper;

        jsonSerializer = new GsonJsonSerializer();
        startingPlaySession = new Date().getTime();
        this.serverUrlLock = new Semaphore(1);
    }

    public String getServerName() {
        return serverInfo.getName();
    }

    public String getServerId() {
        return serverInfo.getId();
    }

    public String getUserId() {
        return serverInfo.getUserId();
    }

    public void setServerInfo(ServerInfo serverInfo) {
        // A ServerInfo that is not equal to the current one clears the address, so the next getUrl
        // starts a new lookup against the new server's addresses. An equal one keeps the current
        // address. The argument must be non-null because equals is called on it.
        if (!serverInfo.equals(this.serverInfo)) {
            setServerAddress(null);
        }
        this.serverInfo = serverInfo;
    }

    public String getDeviceId() {
        return AndroidAppHost.getDeviceId(context);
    }

    public String getAccessToken() {
        // The only getter here that tolerates a null serverInfo; hasAccessToken and
        // setRequestHeaders rely on this to treat a missing token as none.
        return (serverInfo == null) ? null : serverInfo.getAccessToken();
    }

    public boolean hasAccessToken() {
        return !TextUtils.isEmpty(getAccessToken());
    }

    public long getDateLastAccessed() {
        // A server that has never been reached has no date, which is reported as 0.
        Long val = serverInfo.getDateLastAccessed();
        return val == null ? 0 : val;
    }

    public void setDateLastAccessed(long val) {
        serverInfo.setDateLastAccessed(val);
    }

    // Returns a URL based on a relative api path
    public String getUrl(String handler) {
        // Uses an empty query, so the result has no query string.
        return getUrl(handler, new HashMap<String, String>());
    }

    // Returns a URL based on a relative api path and query object
    public String getUrl(String handler, HashMap<String, String> query) {
        String url = serverAddress;

        if (url == null) {
            // Only this line increments the counter, so getUrl starts at most two background
            // reconnects over the client's life. The current call still returns null because the
            // lookup runs asynchronously on the executor.
            if (automaticRetryCount < 2) {
                automaticRetryCount++;
                tryBackgroundReconnect();
            }
            return null;
        }

        if (!url.toLowerCase().contains("/emby")) {
            url += "/emby";
        }

        // The handler must be non-empty, because its first character is read. A handler that
        // already starts with '/' is appended as it is, which avoids a double slash.
        if (handler.charAt(0) != '/') {
            url += "/";
        }

        url += handler;

        // Uri.Builder encodes each key and value as it appends them. A null query gives a URL with
        // no parameters. HashMap iteration has no fixed order, so parameter order can differ
        // between calls.
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();

        if (query != null) {
            for (Map.Entry<String, String> entry : query.entrySet()) {
                uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }

        return uriBuilder.build().toString();
    }

    /**
     * Runs the lookup on the executor because determineServerUrl may block on serverUrlLock. The
     * callback bodies are empty on purpose: the result is applied only through setServerAddress
     * and setDateLastAccessed inside ConnectionCallback.
     */
    public void tryBackgroundReconnect() {
        logger.Info("ApiClient: tryReconnect to server");

        executor.execute(() -> {
            determineServerUrl(new ConnectionCallback() {
                @Override
                protected void onServerConnectionFailed(ServerInfo serverInfo) {

                }

                @Override
                protected void onUrlDetermined(ServerInfo serverInfo, String url, ConnectionMode connectionMode) {

                }
            });
        });
    }

    /**
     * Collects the outcome of one determineServerUrl run. The first address that answers wins, and
     * failure is declared only after TotalNumTests probes have failed. Subclasses override the two
     * protected hooks, and the private methods update the ApiClient and release the lookup lock.
     */
    public static abstract class ConnectionCallback {

        /**
         * determineServerUrl overwrites this with the number of candidate addresses. The failure
         * path fires when nErrors reaches it.
         */
        public int TotalNumTests = 3;
        /**
         * Set by determineServerUrl to the client's lookup semaphore. It is released on the first
         * success or once every probe has failed.
         */
        private Semaphore lock;
        int nErrors = 0;
        /**
         * Set by the first success. Later successes return early, and probes that have not started
         * yet are skipped by testConnection.
         */
        public boolean urlDetermined = false;

        protected void onUrlDetermined(ServerInfo serverInfo, String serverAddress, ConnectionMode mode) {

        }

        protected void onServerConnectionFailed(ServerInfo serverInfo) {

        }

        /**
         * Stores the mode, address and access time before calling onUrlDetermined, so a subclass
         * already sees the new address. The lock is released last, which lets a waiting lookup
         * reuse this address at once.
         */
        private void onUrlReached(ServerInfo connectionInfo, String url, ConnectionMode mode, ApiClient apiClient) {
            if (urlDetermined) {
                return;
            }
            urlDetermined = true;
            connectionInfo.setLastConnectionMode(mode);
            apiClient.setServerAddress(url);
            apiClient.setDateLastAccessed(new Date().getTime());
            onUrlDetermined(connectionInfo, url, mode);

            if (lock != null) {
                lock.release();
            }
        }

        /**
         * Counts one failed probe. Only when the count reaches TotalNumTests, e.g. 3 of 3, is the
         * whole lookup treated as failed.
         */
        private void onFailedToReach(ServerInfo connectionInfo, ApiClient apiClient) {
            nErrors++;

            if (nErrors >= TotalNumTests) {
                onAllFailedToReach(connectionInfo, apiClient);
            }
        }

        /**
         * Clears the address so getUrl keeps returning null. Then it tells the subclass and
         * releases the lock so later lookups are not blocked.
         */
        private void onAllFailedToReach(ServerInfo connectionInfo, ApiClient apiClient) {
            apiClient.setServerAddress(null);
            onServerConnectionFailed(connectionInfo);

            if (lock != null) {
                lock.release();
            }
        }
    }

    /**
     * One candidate address with the connection mode recorded when it is reached.
     */
    public class AddressTestInfo {

        public String Address;
        public ConnectionMode ConnectionMode;
    }

    /**
     * Compares addresses case-insensitively, so the same address from two sources, e.g. local and
     * remote, is probed only once.
     */
    private boolean ContainsAddress(ArrayList<AddressTestInfo> list, String address) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).Address.equalsIgnoreCase(address)) {
                return true;
            }
        }

        return false;
    }

    private void AddAddress(ArrayList<AddressTestInfo> list, String address, ConnectionMode mode) {
        AddressTestInfo info = new AddressTestInfo();

        info.Address = address;
        info.ConnectionMode = mode;
        list.add(info);
    }

    /**
     * A plain substring test on the address; "localhost" is matched in any letter case.
     */
    private boolean isLocalhostAddress(String address) {
        if (address.indexOf("127.0.0.1") != -1) {
            return true;
        }

        return address.toLowerCase().indexOf("localhost") != -1;

    }

    /**
     * Finds a reachable base address and reports it to the callback. If an address is already
     * known, that one is reused. Otherwise candidates are gathered and deduplicated. None at all
     * means failure, and a single candidate is accepted without a probe. With two or more, each is
     * probed 200 ms after the one before it, and the first to answer wins. The calling thread may
     * block here on the semaphore.
     */
    public void determineServerUrl(final ConnectionCallback callback) {
        callback.lock = serverUrlLock;
        // Waits, even if interrupted, until any earlier lookup has released the permit. Every path
        // below must end in onUrlReached or onAllFailedToReach, because those are where the permit
        // is given back.
        serverUrlLock.acquireUninterruptibly();

        // A known address is handed back under the last connection mode, with no network traffic.
        if (serverAddress != null) {
            callback.onUrlReached(serverInfo, serverAddress, serverInfo.getLastConnectionMode(), this);
            return;
        }

        // All probes of this server share one tag, so the first success can cancel the probes
        // still running.
        final String tag = getServerUrlRequestTag();

        ArrayList<AddressTestInfo> addresses = new ArrayList<>();

        // Candidate order sets probe order: a manual address pointing at the device itself comes
        // first, then the local address, then any other manual address, and the remote address
        // last.
        if (!TextUtils.isEmpty(serverInfo.getManualAddress()) && isLocalhostAddress(serverInfo.getManualAddress()) && !ContainsAddress(addresses, serverInfo.getManualAddress())) {
            AddAddress(addresses, serverInfo.getManualAddress(), ConnectionMode.Manual);
        }

        if (!TextUtils.isEmpty(serverInfo.getLocalAddress()) && !ContainsAddress(addresses, serverInfo.getLocalAddress())) {
            AddAddress(addresses, serverInfo.getLocalAddress(), ConnectionMode.Local);
        }

        if (!TextUtils.isEmpty(serverInfo.getManualAddress()) && !isLocalhostAddress(serverInfo.getManualAddress()) && !ContainsAddress(addresses, serverInfo.getManualAddress())) {
            AddAddress(addresses, serverInfo.getManualAddress(), ConnectionMode.Manual);
        }

        if (!TextUtils.isEmpty(serverInfo.getRemoteAddress()) && !ContainsAddress(addresses, serverInfo.getRemoteAddress())) {
            AddAddress(addresses, serverInfo.getRemoteAddress(), ConnectionMode.Remote);
        }

        // The failure threshold equals the actual number of probes, so the failure path fires only
        // when every candidate has failed.
        callback.TotalNumTests = addresses.size();

        // Nothing to try: report failure at once, which also clears the address and releases the
        // lock.
        if (addresses.size() == 0) {
            callback.onAllFailedToReach(serverInfo, this);
            return;
        }

        // A single candidate is accepted as reachable without probing, so a wrong address shows up
        // only when later requests fail.
        if (addresses.size() == 1) {
            callback.onUrlReached(serverInfo, addresses.get(0).Address, addresses.get(0).ConnectionMode, this);
            return;
        }

        // One timer, with its own thread, runs all the delayed probes of this lookup.
        Timer timer = new Timer();

        for (int i = 0; i < addresses.size(); i++) {
            final AddressTestInfo testInfo = addresses.get(i);
            // Test the first address immediately, stagger the rest
            if (i == 0) {
                testConnection(testInfo, tag, callback);
            } else {
                // Example with three candidates: the first is probed at once, the second after 200
                // ms and the third after 400 ms. A fast local reply then cancels the slower ones
                // before they start.
                int delay = i * 200;
                scheduleTest(timer, delay, testInfo, tag, callback);
            }
        }

        // The timer's thread ends after the last probe has started.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Scheduled at count × 200 ms, e.g. 600 ms for three candidates, after the last
                // probe at 400 ms has been handed off.
                timer.cancel();
            }
        }, addresses.size() * 200);
    }

    /**
     * Runs one probe on the timer thread after the given delay.
     */
    private void scheduleTest(final Timer timer, final int delay, final AddressTestInfo testInfo, final String tag, final ConnectionCallback callback) {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                testConnection(testInfo, tag, callback);
            }
        }, delay);
    }

    /**
     * Probes one candidate unless another has already answered. A reply counts as a success, and
     * an error counts toward TotalNumTests.
     */
    private void testConnection(final AddressTestInfo testInfo, final String tag, final ConnectionCallback callback) {
        if (callback.urlDetermined) {
            return;
        }

        testConnection(testInfo.Address, tag, logger, new Response<String>() {

            @Override
            public void onResponse(String response) {
                // Cancels the other in-flight probes of this lookup before recording the winner,
                // so their later errors do not add to the failure count.
                RequestHelper.cancelRequestsWithTag(context, logger, tag);
                callback.onUrlReached(serverInfo, testInfo.Address, testInfo.ConnectionMode, ApiClient.this);
            }

            @Override
            public void onError(Exception ex) {
                callback.onFailedToReach(serverInfo, ApiClient.this);
            }
        });
    }

    private void testConnection(String url, String tag, ILogger logger, Response<String> callback) {
        String probeUrl = url + "/emby/system/info/public?format=json";

        HttpRequest request = new HttpRequest();
        request.setUrl(probeUrl);
        request.setMethod("GET");

        // The probe carries no authorization header. Any successful reply counts as reachable, and
        // the body is not checked.
        RequestHelper.getString(context, request, logger, tag, callback);
    }

    /**
     * Example: server id "abc" gives tag "determineServerUrlTag-abc".
     */
    private String getServerUrlRequestTag() {
        return "determineServerUrlTag-" + getServerId();
    }

    /**
     * POSTs the offline actions as a JSON array. There is no caller callback, so both the outcome
     * and a missing address are only logged.
     */
    public void reportOfflineActions(final List<OfflineAction> actions) {
        String url = getUrl("Sync/OfflineActions");

        if (url == null) {
            logger.Info("ApiClient: reportOfflineActions failed. No valid server address for %s", serverInfo.getName());
            return;
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("POST");
        request.setRequestContentType("application/json");
        request.setRequestContent(jsonSerializer.SerializeToString(actions));

        setRequestHeaders(request);

        RequestHelper.getString(context, request, logger, new Response<String>() {

            @Override
            public void onResponse(String response) {
                logger.Info("ApiClient: reportOfflineActions %d actions reported", actions.size());
            }

            @Override
            public void onError(Exception ex) {
                logger.ErrorException("ApiClient: Error in reportOfflineActions ", ex);
            }
        });
    }

    /**
     * POSTs the sync state as JSON and decodes the reply into SyncDataResponse for the callback. A
     * missing address reaches the callback as an error.
     */
    public void syncData(final SyncDataRequest data, final Response<SyncDataResponse> response) {
        String url = getUrl("Sync/data");

        if (url == null) {
            logger.Info("ApiClient: syncData failed. No valid server address for %s", serverInfo.getName());
            response.onError(new Exception(String.format("No valid server address for %s", serverInfo.getName())));
            return;
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("POST");
        request.setRequestContentType("application/json");
        request.setRequestContent(jsonSerializer.SerializeToString(data));

        setRequestHeaders(request);

        RequestHelper.getString(context, request, logger, new SerializedResponse<>(response, jsonSerializer, SyncDataResponse.class));
    }

    /**
     * Asks for sync items ready for this device, identified by its device id as TargetId, and
     * decodes the reply as an array.
     */
    public void getReadySyncItems(final Response<SyncJobItem[]> response) {
        HashMap<String, String> queryParams = new HashMap<>();
        queryParams.put("TargetId", AndroidAppHost.getDeviceId(context));

        String url = getUrl("Sync/Items/Ready", queryParams);

        if (url == null) {
            logger.Info("ApiClient: getReadySyncItems failed. No valid server address for %s", serverInfo.getName());
            response.onError(new Exception(String.format("No valid server address for %s", serverInfo.getName())));
            return;
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("GET");
        request.setRequestContentType("application/json");

        setRequestHeaders(request);

        RequestHelper.getString(context, request, logger, new SerializedResponse<>(response, jsonSerializer, SyncJobItem[].class));
    }

    /**
     * Creates a server sync job for one item that is already on the device. A missing address
     * fails with IllegalStateException through the callback.
     */
    public void getSyncJobForDownloadedItem(BaseItemDto item, final Response<SyncJobCreationResult> response) {
        String url = getUrl("Sync/Jobs");

        if (url == null) {
            logger.Info("ApiClient: getSyncJobForDownloadedItem failed. No valid server address for %s", serverInfo.getName());
            response.onError(new IllegalStateException(String.format("No valid server address for %s", serverInfo.getName())));
            return;
        }

        // The job is limited to this single item and its parent, does not follow new content and
        // is marked as already downloaded.
        SyncJobRequest data = new SyncJobRequest();
        data.TargetId = AndroidAppHost.getDeviceId(context);
        data.ItemIds = new String[] { item.getId() };
        data.ParentId = item.getParentId();
        data.UserId = getUserId();
        data.UnwatchedOnly = false;
        data.SyncNewContent = false;
        data.ItemLimit = 1;
        data.Downloaded = true;

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("POST");
        request.setRequestContentType("application/json");
        request.setRequestContent(jsonSerializer.SerializeToString(data));

        setRequestHeaders(request);

        RequestHelper.getString(context, request, logger, new SerializedResponse<>(response, jsonSerializer, SyncJobCreationResult.class));
    }

    /**
     * Tells the server that one sync job item finished transferring. The raw reply string goes
     * straight to the callback.
     */
    public void reportSyncJobItemTransferred(int jobItemId, Response<String> response) {

        String url = getUrl("Sync/JobItems/" + jobItemId + "/Transferred");

        if (url == null) {
            logger.Info("ApiClient: reportSyncJobItemTransferred failed. No valid server address for %s", serverInfo.getName());
            response.onError(new IllegalStateException(String.format("No valid server address for %s", serverInfo.getName())));
            return;
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("POST");

        setRequestHeaders(request);

        RequestHelper.getString(context, request, logger, response);
    }

    /**
     * Returns a URL for an item's image. If stored artwork for the requested image type exists on
     * disk, a content URI for that file is returned instead. Otherwise it builds
     * Items/{id}/Images/{type}/{index} with the size and styling options as query parameters. It
     * may return null while no server address is known.
     */
    public String getScaledImageUrl(String itemId, ImageOptions options, HashMap<String, String> query) {

        // The local lookup needs an image type and always asks for index 0, even when options
        // request another index.
        String localPath = (options == null || options.getImageType() == null)
                ? null
                : localAssetHelper.getLocalMetadataPath(getServerId(), itemId, options.getImageType().toString(), 0);
        if (!TextUtils.isEmpty(localPath)) {
            File localFile = new File (localPath);

            if (localFile.exists()) {
                // Wraps the file path in a content URI under the app's artwork provider authority,
                // so image loaders read the file through that provider.
                return new Uri.Builder()
                        .scheme("content")
                        .authority("com.zendenex.app.media.ArtworkProvider")
                        .appendPath(localFile.getPath())
                        .build()
                        .toString();
            }
        }

        // Example: item "7", type Primary and index 1 give "Items/7/Images/Primary/1".
        String url = "Items/" + itemId + "/Images";

        // When a map is passed in, the entries below are written into it, so the caller's map is
        // changed.
        if (query == null) {
            query = new HashMap<>();
        }

        if (options != null) {
            if (options.getImageType() != null) {
                url += "/" + options.getImageType().toString();
            }
            if (options.getImageIndex() != null) {
                url += "/" + options.getImageIndex();
            }

            if (options.getWidth() != null) {
                query.put("Width", options.getWidth().toString());
            }
            if (options.getHeight() != null) {
                query.put("Height", options.getHeight().toString());
            }
            if (options.getMaxWidth() != null) {
                query.put("MaxWidth", options.getMaxWidth().toString());
            }
            if (options.getMaxHeight() != null) {
                query.put("MaxHeight", options.getMaxHeight().toString());
            }
            if (options.getQuality() != null) {
                query.put("Quality", options.getQuality().toString());
            }
            if (options.getTag() != null) {
                query.put("Tag", options.getTag());
            }
            if (options.getCropWhitespace() != null) {
                query.put("CropWhitespace", options.getCropWhitespace().toString());
            }

            // Both flags are always sent when options is non-null, even at their default values.
            query.put("EnableImageEnhancers", String.valueOf(options.getEnableImageEnhancers()));

            query.put("AddPlayedIndicator", String.valueOf(options.getAddPlayedIndicator()));
            if (options.getUnPlayedCount() != null) {
                query.put("UnPlayedCount", options.getUnPlayedCount().toString());
            }
            if (options.getPercentPlayed() != null) {
                query.put("PercentPlayed", options.getPercentPlayed().toString());
            }
            if (options.getBackgroundColor() != null) {
                query.put("BackgroundColor", options.getBackgroundColor());
            }

            // Without options, only the plain path is used and any passed query is ignored.
            return getUrl(url, query);
        }

        return getUrl(url);
    }

    /**
     * GETs one user and decodes the reply into UserDto. The missing-address log line reads
     * "getItem".
     */
    public void getUser(String userId,  final Response<UserDto> response) {
        String url = getUrl("Users/" + userId);

        if (url == null) {
            logger.Info("ApiClient: getItem failed. No valid server address for %s", serverInfo.getName());
            response.onError(new IllegalStateException(String.format("No valid server address for %s", serverInfo.getName())));
            return;
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("GET");
        request.setRequestContentType("application/json");

        setRequestHeaders(request);

        RequestHelper.getString(context, request, logger, new SerializedResponse<>(response, jsonSerializer, UserDto.class));
    }

    /**
     * GETs one item, in the given user's context when userId is set. A null itemId throws at once
     * instead of reaching the callback.
     */
    public void getItem(String userId, String itemId, final Response<BaseItemDto> response) {
        if (itemId == null) {
            throw new IllegalArgumentException("ItemId cannot be null");
        }

        String url;

        if (userId != null) {
            url = getUrl("Users/" + userId + "/Items/" + itemId);
        } else {
            url = getUrl("Items/" + itemId);
        }

        if (url == null) {
            logger.Info("ApiClient: getItem failed. No valid server address for %s", serverInfo.getName());
            response.onError(new IllegalStateException(String.format("No valid server address for %s", serverInfo.getName())));
            return;
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("GET");
        request.setRequestContentType("application/json");

        setRequestHeaders(request);

        RequestHelper.getString(context, request, logger, new SerializedResponse<>(response, jsonSerializer, BaseItemDto.class));
    }

    /**
     * Shape of paged list replies: the total count on the server and the items in this page.
     */
    public static class GetItemsResponse {
        public int TotalRecordCount;
        public List<BaseItemDto> Items;
    }

    /**
     * Lists the top-level views of a user, defaulting to the current user when userId is null.
     */
    public void getUserViews(String userId, HashMap<String, String> query, final Response<GetItemsResponse> response) {
        String strUserId = userId == null ? getUserId() : userId;

        String url = getUrl("Users/" + strUserId + "/Views", query);

        if (url == null) {
            logger.Info("ApiClient: getUserViews failed. No valid server address for %s", serverInfo.getName());
            response.onError(new IllegalStateException(String.format("No valid server address for %s", serverInfo.getName())));
            return;
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("GET");
        request.setRequestContentType("application/json");

        setRequestHeaders(request);

        RequestHelper.getString(context, request, logger, new SerializedResponse<>(response, jsonSerializer, GetItemsResponse.class));
    }

    /**
     * Lists items for a user or, without a userId, server-wide. The query may be null.
     */
    public void getItems(String userId, HashMap<String, String> query, final Response<GetItemsResponse> response) {
        String url;

        if (userId != null) {
            url = getUrl("Users/" + userId + "/Items", query);
        }
        else {
            url = getUrl("Items", query);
        }

        if (url == null) {
            logger.Info("ApiClient: getItems failed. No valid server address for %s", serverInfo.getName());
            response.onError(new IllegalStateException(String.format("No valid server address for %s", serverInfo.getName())));
            return;
        }

        getItems(url, response);
    }

    /**
     * The query must be non-null, because the current user id is written into it, which also
     * changes the caller's map.
     */
    public void getArtistItems(HashMap<String, String> query, final Response<GetItemsResponse> response) {
        query.put("UserId", getUserId());
        String url = getUrl("Artists", query);

        if (url == null) {
            logger.Info("ApiClient: getArtistItems failed. No valid server address for %s", serverInfo.getName());
            response.onError(new IllegalStateException(String.format("No valid server address for %s", serverInfo.getName())));
            return;
        }

        getItems(url, response);
    }

    /**
     * Same as getArtistItems but for album artists. The query must be non-null and is changed.
     */
    public void getAlbumArtistItems(HashMap<String, String> query, final Response<GetItemsResponse> response) {
        query.put("UserId", getUserId());
        String url = getUrl("Artists/AlbumArtists", query);

        if (url == null) {
            logger.Info("ApiClient: getArtistItems failed. No valid server address for %s", serverInfo.getName());
            response.onError(new IllegalStateException(String.format("No valid server address for %s", serverInfo.getName())));
            return;
        }

        getItems(url, response);
    }

    /**
     * The query must be non-null and gets the current user id.
     */
    public void getGenres(HashMap<String, String> query, final Response<GetItemsResponse> response) {
        query.put("UserId", getUserId());
        String url = getUrl("Genres", query);

        if (url == null) {
            logger.Info("ApiClient: getGenres failed. No valid server address for %s", serverInfo.getName());
            response.onError(new IllegalStateException(String.format("No valid server address for %s", serverInfo.getName())));
            return;
        }

        getItems(url, response);
    }

    /**
     * Lists the current user's items that can be resumed, decoded as a paged list.
     */
    public void getResumeItems(HashMap<String, String> query, final Response<GetItemsResponse> response) {
        String url = getUrl(String.format("Users/%s/Items/Resume", getUserId()), query);

        if (url == null) {
            logger.Info("ApiClient: getContinueWatchingItems failed. No valid server address for %s", serverInfo.getName());
            response.onError(new IllegalStateException(String.format("No valid server address for %s", serverInfo.getName())));
            return;
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("GET");
        request.setRequestContentType("application/json");

        setRequestHeaders(request);

        RequestHelper.getString(context, request, logger, new SerializedResponse<>(response, jsonSerializer, GetItemsResponse.class));
    }

    /**
     * Unlike the list methods, this reply is a bare array of items, not a paged object.
     */
    public void getLatestItems(String userId, HashMap<String, String> query, final Response<BaseItemDto[]> response) {
        String strUserId = userId == null ? getUserId() : userId;

        String url = getUrl("Users/" + strUserId + "/Items/Latest", query);

        if (url == null) {
            logger.Info("ApiClient: getLatestItems failed. No valid server address for %s", serverInfo.getName());
            response.onError(new IllegalStateException(String.format("No valid server address for %s", serverInfo.getName())));
            return;
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("GET");
        request.setRequestContentType("application/json");

        setRequestHeaders(request);

        RequestHelper.getString(context, request, logger, new SerializedResponse<>(response, jsonSerializer, BaseItemDto[].class));
    }

    /**
     * Sends an authorized GET to a URL that is already built and decodes it as a paged list.
     * Callers must have checked that the URL is not null.
     */
    private void getItems(String url, final Response<GetItemsResponse> response) {
        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("GET");
        request.setRequestContentType("application/json");

        setRequestHeaders(request);

        RequestHelper.getString(context, request, logger, new SerializedResponse<>(response, jsonSerializer, GetItemsResponse.class));
    }

    /**
     * POST marks the item as a favourite and DELETE removes the mark. Both return the user's
     * updated data for that item.
     */
    public void favoriteItem(String itemId, boolean isFavorite, final Response<UserItemDataDto> response) {
        String url = getUrl("Users/" + getUserId() + "/FavoriteItems/" + itemId);

        if (url == null) {
            logger.Info("ApiClient: favoriteItem failed. No valid server address for %s", serverInfo.getName());
            response.onError(new Exception(String.format("No valid server address for %s", serverInfo.getName())));
            return;
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod(isFavorite ? "POST" : "DELETE");

        setRequestHeaders(request);

        RequestHelper.getString(context, request, logger, new SerializedResponse<>(response, jsonSerializer, UserItemDataDto.class));
    }

    /**
     * Filled from the System/Endpoint JSON. IsInNetwork decides the bitrate chosen by
     * detectBitrate.
     */
    public static class EndpointInfo {
        boolean IsLocal;
        boolean IsInNetwork;
    }

    /**
     * Answers from the cache when one is present, without checking the address. Otherwise it
     * fetches the data and caches a successful reply.
     */
    public void getEndpointInfo(final Response<EndpointInfo> response) {

        if (endpointInfo != null) {
            response.onResponse(endpointInfo);
            return;
        }

        String url = getUrl("System/Endpoint");

        if (url == null) {
            logger.Info("ApiClient: getEndpointInfo failed. No valid server address for %s", serverInfo.getName());
            response.onError(new IllegalStateException(String.format("No valid server address for %s", serverInfo.getName())));
            return;
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("GET");
        request.setRequestContentType("application/json");

        setRequestHeaders(request);

        RequestHelper.getString(context, request, logger, new SerializedResponse<EndpointInfo>(response, jsonSerializer, EndpointInfo.class) {
            @Override
            protected void onSerializedResponse(EndpointInfo endpoint) {
                // Delivers the decoded value to the caller first and then caches it, so later
                // calls answer without a request.
                super.onSerializedResponse(endpoint);
                endpointInfo = endpoint;
            }
        });
    }

    /**
     * Picks a streaming bitrate in bits per second: 200,000,000 inside the server's network,
     * otherwise the measured link speed. If the endpoint lookup fails, it falls back to 5,000,000.
     */
    public void detectBitrate(final Response<Long> response) {
        getEndpointInfo(new Response<EndpointInfo>() {
            @Override
            public void onResponse(EndpointInfo endpoint) {
                if (endpoint.IsInNetwork) {
                    response.onResponse(200000000L);
                } else {
                    response.onResponse(getMaxBandwidth());
                }
            }

            @Override
            public void onError(Exception ex) {
                // If the endpoint info call errors out, fall back to a default bitrate
                 response.onResponse(5000000L);
            }

        });
    }

    /**
     * Estimates the downstream speed of the active network in bits per second. On Android versions
     * below API 23 no capabilities are read, so the 5,000,000 default applies.
     */
    private long getMaxBandwidth() {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities nc = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            nc = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        }

        // Converts kbps to bps. Example: 20,000 kbps gives 20,000,000. A missing active network
        // gives null capabilities and the default.
        return nc != null ? nc.getLinkDownstreamBandwidthKbps() * 1000L : 5000000L;
    }

    /**
     * Builds the URL of the universal audio endpoint. The device limits and transcoding
     * preferences go in the query string, and options that are null are left out. It returns null
     * while no address is known.
     */
    public String getAudioStreamUrl(BaseItemDto item, String transcodingProfileContainer, String transcodingProfileProtocol, String transcodingProfileAudioCodec, String directPlayContainers, Long maxBitrate, Long maxAudioSampleRate, Long maxAudioBitDepth, int startPositionTicks, boolean enableRemoteMedia) {

        // Create request URL
        HashMap<String, String> options = new HashMap<>();
        options.put("UserId", getUserId());
        options.put("DeviceId", AndroidAppHost.getDeviceId(context));
        if (maxBitrate != null) {
            options.put("MaxStreamingBitrate", maxBitrate.toString());
        }
        if (directPlayContainers != null) {
            options.put("Container", directPlayContainers);
        }
        if (transcodingProfileContainer != null) {
            options.put("TranscodingContainer", transcodingProfileContainer);
        }
        if (transcodingProfileProtocol != null) {
            options.put("TranscodingProtocol", transcodingProfileProtocol);
        }
        if (transcodingProfileAudioCodec != null) {
            options.put("AudioCodec", transcodingProfileAudioCodec);
        }

        if (maxAudioSampleRate != null) {
            options.put("MaxAudioSampleRate", maxAudioSampleRate.toString());
        }

        if (maxAudioBitDepth != null) {
            options.put("MaxAudioBitDepth", maxAudioBitDepth.toString());
        }

        // Putting the token in the query string makes the URL usable by a player that sends no
        // authorization header.
        options.put("api_key", getAccessToken());
        // The current value is used and then incremented, so every URL built here gets a new
        // session id.
        options.put("PlaySessionId", String.valueOf(startingPlaySession++));
        options.put("StartTimeTicks", String.valueOf(startPositionTicks));
        options.put("EnableRedirection", "true");
        options.put("EnableRemoteMedia", String.valueOf(enableRemoteMedia));

        return getUrl("Audio/" + item.getId() + "/universal", options);
    }

    /**
     * POSTs the playback start as JSON. The outcome is only logged.
     */
    public void reportPlaybackStart(final PlaybackProgressInfo progressInfo) {
        String url = getUrl("Sessions/Playing");

        if (url == null) {
            logger.Info("ApiClient: reportPlaybackStart failed. No valid server address for %s", serverInfo.getName());
            return;
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("POST");
        request.setRequestContentType("application/json");
        request.setRequestContent(jsonSerializer.SerializeToString(progressInfo));

        setRequestHeaders(request);

        // Passes no tag, so these reports cannot be cancelled by tag.
        RequestHelper.getStringSerialRequest(context, request, logger, null, new Response<String>() {

            @Override
            public void onResponse(String response) {

                if (TextUtils.isEmpty(response)) {
                    logger.Info("ApiClient: reportPlaybackStart response");
                } else {
                    logger.Info("ApiClient: reportPlaybackStart response: %s", response);
                }
            }

            @Override
            public void onError(Exception ex) {
                logger.ErrorException("ApiClient: Error in reportPlaybackStart ", ex);
            }
        });
    }

    /**
     * POSTs the playback stop. It also resets the throttle state, so the first TimeUpdate of the
     * next playback is always sent.
     */
    public void reportPlaybackStop(final PlaybackStopInfo info) {
        String url = getUrl("Sessions/Playing/Stopped");

        if (url == null) {
            logger.Info("ApiClient: reportPlaybackStop failed. No valid server address for %s", serverInfo.getName());
            return;
        }

        // Reset before sending, and only when an address is known.
        lastPlaybackProgressReport = 0;
        lastPlaybackProgressReportTicks = 0;

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("POST");
        request.setRequestContentType("application/json");
        request.setRequestContent(jsonSerializer.SerializeToString(info));

        setRequestHeaders(request);

        RequestHelper.getStringSerialRequest(context, request, logger, null, new Response<String>() {

            @Override
            public void onResponse(String response) {

                if (TextUtils.isEmpty(response)) {
                    logger.Info("ApiClient: reportPlaybackStop response");
                } else {
                    logger.Info("ApiClient: reportPlaybackStop response: %s", response);
                }
            }

            @Override
            public void onError(Exception ex) {
                logger.ErrorException("ApiClient: Error in reportPlaybackStop ", ex);
            }
        });
    }

    /**
     * Drops a TimeUpdate that comes within 10 s of the last one sent when playback is where the
     * elapsed time predicts. Other event types are always sent and make the next TimeUpdate go
     * through.
     */
    public final void reportPlaybackProgress(final PlaybackProgressInfo progressInfo) {

        long ticks = progressInfo.PositionTicks;

        // TimeUpdate is compared by reference, which works because enum constants are singletons.
        if (progressInfo.EventName == ProgressEvent.TimeUpdate) {
            long now = new Date().getTime();
            long msSinceLastReport = now - lastPlaybackProgressReport;

            // Throttle time updates to reduce network traffic from the app
            if (msSinceLastReport < 10000) {

                // Allow item change events through
                if (ticks == 0) {
                    // Inside the 10 s window, a zero position is not sent.
                    return;
                }

                // One millisecond is 10,000 ticks. Example: the last report was at 100,000,000
                // ticks, 4,000 ms ago, so the expected position is 140,000,000. A position of
                // 142,000,000 is skipped, while a seek to 300,000,000 is reported.
                long expectedTicks = (msSinceLastReport * 10000) + lastPlaybackProgressReportTicks;
                long difference = Math.abs(ticks - expectedTicks);
                long fiveSeconds = 50000000;

                // If we're within 5 seconds of the expected position, don't report
                if (difference < fiveSeconds) {
                    return;
                }
            }

            // Only reports that are actually sent move the timestamp, so skipped updates do not
            // push the 10 s window forward.
            lastPlaybackProgressReport = now;

        } else {
            // Any other event resets the clock, so the TimeUpdate that follows is sent no matter
            // when it arrives.
            lastPlaybackProgressReport = 0;
        }

        // Stores the position used to predict where playback should be at the next TimeUpdate.
        lastPlaybackProgressReportTicks = ticks;

        reportPlaybackProgressInternal(progressInfo);
    }

    /**
     * Sends a progress report without throttling. The outcome is only logged.
     */
    protected void reportPlaybackProgressInternal(final PlaybackProgressInfo progressInfo) {
        String url = getUrl("Sessions/Playing/Progress");

        if (url == null) {
            logger.Info("ApiClient: reportPlaybackProgress failed. No valid server address for %s", serverInfo.getName());
            return;
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("POST");
        request.setRequestContentType("application/json");
        request.setRequestContent(jsonSerializer.SerializeToString(progressInfo));

        setRequestHeaders(request);

        RequestHelper.getStringSerialRequest(context, request, logger, null, new Response<String>() {

            @Override
            public void onResponse(String response) {

                if (TextUtils.isEmpty(response)) {
                    logger.Info("ApiClient: reportPlaybackProgress response");
                } else {
                    logger.Info("ApiClient: reportPlaybackProgress response: %s", response);
                }
            }

            @Override
            public void onError(Exception ex) {
                logger.ErrorException("ApiClient: Error in reportPlaybackProgress ", ex);
            }
        });
    }

    /**
     * Uses the current token, so requests made before login carry no Token field.
     */
    private void setRequestHeaders(HttpRequest request) {
        setRequestHeaders(request, context, getAccessToken(), logger);
    }

    /**
     * Builds the X-Emby-Authorization header. Example: "MediaBrowser Device=Pixel%207, DeviceId=…,
     * Version=…, Client=…, Token=…". Only the device name is URI-encoded.
     */
    public static void setRequestHeaders(HttpRequest request, Context context, String token, ILogger logger) {
        StringBuilder sb = new StringBuilder();

        sb.append("MediaBrowser ");

        sb.append(String.format("Device=%s", Uri.encode(AndroidAppHost.getDeviceName(context, logger))));
        // Guid
        sb.append(String.format(", DeviceId=%s", AndroidAppHost.getDeviceId(context)));
        // Unencoded app version
        sb.append(String.format(", Version=%s", AndroidAppHost.getAppVersion(context)));
        sb.append(String.format(", Client=%s", AndroidAppHost.AppName));

        // A null or empty token leaves the Token field out, so the server sees the request as
        // coming from no user.
        if (token != null && token.length() > 0) {
            sb.append(String.format(", Token=%s", token));
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("X-Emby-Authorization", sb.toString());

        // Passes a new map holding only this header.
        request.setRequestHeaders(map);
    }

    public Context getContext() {
        return this.context;
    }

    public String getServerAddress() {
        // Null until a lookup has succeeded.
        return serverAddress;
    }

    /**
     * Drops the address and the endpoint cache, because both depend on the current network. The
     * next getUrl then starts a new lookup.
     */
    public void onNetworkChanged() {
        serverAddress = null;
        endpointInfo = null;
    }

    /**
     * Setting null makes getUrl return null until a lookup succeeds. ConnectionCallback sets the
     * winning address here.
     */
    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }
}
