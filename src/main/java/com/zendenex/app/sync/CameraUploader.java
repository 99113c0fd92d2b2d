/*
 * Uploads camera-roll photos and videos that the server has not yet recorded for this device.
 * uploadCameraRoll stores the callback and resolves a reachable server address. It then checks
 * that the user's policy allows camera upload, fetches the server's upload history for this device
 * and compares it with local files from the folders saved in AppSettings. Each file still missing
 * is handed to AndroidUploadManager with its own upload URL. Each async step returns early once
 * cancelUploads has set isCancelled, and a run ends by calling onSuccess or onFailure on the
 * stored callback.
 */
package com.zendenex.app.sync;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import com.zendenex.app.AndroidAppHost;
import com.zendenex.app.apiinteraction.ApiClient;
import com.zendenex.app.apiinteraction.RequestHelper;
import com.zendenex.app.apiinteraction.Response;
import com.zendenex.app.apiinteraction.http.HttpRequest;
import com.zendenex.app.model.apiclient.ConnectionMode;
import com.zendenex.app.model.apiclient.ServerInfo;
import com.zendenex.app.model.devices.ContentUploadHistory;
import com.zendenex.app.model.devices.LocalFileInfo;
import com.zendenex.app.model.logging.ILogger;
import com.zendenex.app.model.serialization.IJsonSerializer;
import com.zendenex.app.model.users.UserDto;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

public class CameraUploader {

    private final AndroidAppHost appHost;
    private final ILogger logger;
    private final ApiClient apiClient;
    private final AndroidUploadManager uploadManager;
    private final CameraRoll cameraRoll;
    private final IJsonSerializer jsonSerializer;
    private final Context context;

    /**
     * Set by uploadCameraRoll and also used by cancelUploads, so uploadCameraRoll must run first.
     */
    private Callback callback;
    /**
     * Checked at the start of each async response so that work stops after cancelUploads.
     */
    private boolean isCancelled;

    public CameraUploader(ApiClient apiClient,
                          AndroidUploadManager uploadManager,
                          AndroidAppHost appHost,
                          CameraRoll cameraRoll,
                          IJsonSerializer jsonSerializer,
                          Context context,
                          ILogger logger) {
        this.context = context;
        this.logger = logger;

        this.apiClient = apiClient;
        this.uploadManager = uploadManager;
        this.appHost = appHost;
        this.cameraRoll = cameraRoll;
        this.jsonSerializer = jsonSerializer;
    }

    public String getUploadServerId() {
        return apiClient.getServerId();
    }

    public void uploadCameraRoll(final Callback callback) {
        this.callback = callback;
        apiClient.determineServerUrl(new ApiClient.ConnectionCallback() {
            @Override
            public void onUrlDetermined(ServerInfo connectedServer, String connectedAddress, ConnectionMode connectionMode) {
                onAfterServerUrlDetermined(apiClient, connectedServer, connectedAddress);
            }

            @Override
            public void onServerConnectionFailed(ServerInfo server) {
                logger.Info("Failed to reach server '%s' for camera upload", server.getName());
                callback.onFailure();
            }
        });
    }

    /**
     * Cancels queued uploads for the current server, then reports failure at once. Responses that
     * arrive afterwards see isCancelled and return without invoking the callback again.
     */
    public void cancelUploads() {
        AndroidUploadManager.cancelUploadsForServer(apiClient.getServerId());
        isCancelled = true;
        callback.onFailure();
    }

    private void onAfterServerUrlDetermined(final ApiClient apiClient, final ServerInfo server, final String serverUrl) {
        apiClient.getUser(apiClient.getUserId(), new Response<UserDto>() {
            @Override
            public void onResponse(UserDto response) {
                if (isCancelled) return;

                // A policy that forbids camera upload ends the run through onSuccess, so callers
                // see a normal finish with nothing uploaded.
                if (!response.getPolicy().getAllowCameraUpload()) {
                    logger.Info("User Policy does not allow camera upload. Aborting...");
                    callback.onSuccess();
                    return;
                }

                onAfterUserPermissionVerified(server, serverUrl);
            }

            @Override
            public void onError(Exception exception) {
                if (isCancelled) return;
                logger.Error("Failed to fetch user info for server '%s' device '%s'", serverUrl, appHost.getDeviceId());
                callback.onFailure();
            }
        });
    }

    private void onAfterUserPermissionVerified(final ServerInfo server, final String serverUrl) {
        fetchCameraUploadHistory(serverUrl, server.getAccessToken(), new Response<String>() {
            @Override
            public void onResponse(String response) {
                if (isCancelled) return;

                // Bucket ids come from the "||"-separated folder list. An empty list yields no
                // local files, so nothing is uploaded.
                AppSettings appSettings = new AppSettings(context);
                String[] buckets = appSettings.getCameraUploadFolders();

                ContentUploadHistory history = jsonSerializer.DeserializeFromString(response, ContentUploadHistory.class);

                // Fetch all local photo/videos beans
                ArrayList<LocalFileInfo> localFiles = cameraRoll.getLocalPhotos(buckets);
                localFiles.addAll(cameraRoll.getLocalVideos(buckets));

                // Find the files that haven't been uploaded yet
                ArrayList<LocalFileInfo> uploadedFiles = history.getFilesUploaded();
                // A file is kept only if neither its path-based nor its URI-based upload id
                // appears in the history.
                ArrayList<LocalFileInfo> filesToUpload = getFilesToUpload(localFiles, uploadedFiles);

                logger.Info("Found %d images uploaded for server '%s' device '%s'", uploadedFiles.size(), serverUrl, appHost.getDeviceId());
                logger.Info("Found %d images to upload", filesToUpload.size());

                uploadFiles(server.getId(), filesToUpload, serverUrl, server.getAccessToken());
            }

            @Override
            public void onError(Exception exception) {
                if (isCancelled) return;
                logger.Error("Failed to fetch camera upload history for server '%s' device '%s'", serverUrl, appHost.getDeviceId());
                callback.onFailure();
            }
        });
    }

    /**
     * Builds one upload URL per file and queues it. onSuccess follows once the loop has handed
     * every file to the upload manager.
     */
    private void uploadFiles(String serverId, ArrayList<LocalFileInfo> filesToUpload, final String serverUrl, final String accessToken) {
        String deviceId = appHost.getDeviceId();

        // Upload 'filesToUpload'
        if(isCancelled)
            return;

        for (LocalFileInfo photo : filesToUpload) {

            // appendQueryParameter percent-encodes each value, so names and the Base64 id may
            // contain characters such as '+' or '/'. The Id sent uses the content-URI form, which
            // getFilesToUpload also checks when deciding what to skip.
            Uri.Builder uploadUrlBuilder = Uri.parse(serverUrl + "/emby/Devices/CameraUploads").buildUpon()
                    .appendQueryParameter("DeviceId", deviceId)
                    .appendQueryParameter("Name", photo.getName())
                    .appendQueryParameter("Album", photo.getAlbum() == null ? "Camera Roll" : photo.getAlbum())
                    .appendQueryParameter("Id", getUploadId(photo.getUri().toString()))
                    .appendQueryParameter("api_key", accessToken);

            // java.time is available only from API 26, so older devices send no DateCreated.
            // ISO_INSTANT renders the instant in UTC.
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (photo.getDateAdded() != null) {
                    uploadUrlBuilder.appendQueryParameter("DateCreated", DateTimeFormatter.ISO_INSTANT.format(photo.getDateAdded().toInstant()));
                }
            }

            Uri uploadUrl = uploadUrlBuilder.build();
            uploadManager.uploadFile(serverId, photo, uploadUrl.toString());
        }
        callback.onSuccess();
    }

    /**
     * Requests the history from the same CameraUploads endpoint, filtered only by DeviceId. The
     * access token goes into the request headers rather than the query string, and the body string
     * is passed to the given response.
     */
    private void fetchCameraUploadHistory(String serverUrl, String accessToken, final Response<String> response) {
        String deviceId = appHost.getDeviceId();
        String url = Uri.parse(serverUrl + "/emby/Devices/CameraUploads").buildUpon()
                .appendQueryParameter("DeviceId", deviceId)
                .build().toString();

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setUrl(url);
        httpRequest.setRequestContentType("application/json");

        ApiClient.setRequestHeaders(httpRequest, context, accessToken, logger);

        RequestHelper.getString(context, httpRequest, logger, response);
    }

    /**
     * Scans the whole history once for every local file, so the cost grows with the local file
     * count times the uploaded file count.
     */
    private ArrayList<LocalFileInfo> getFilesToUpload(ArrayList<LocalFileInfo> localFiles, ArrayList<LocalFileInfo> uploadedFiles) {
        ArrayList<LocalFileInfo> filesToUpload = new ArrayList<LocalFileInfo>();
        for (LocalFileInfo localFile : localFiles) {
            String id_path = getUploadId(localFile.getId());
            String id_uri = getUploadId(localFile.getUri().toString());
            if (!fileListContainsId(uploadedFiles, id_path, id_uri)) {
                filesToUpload.add(localFile);
            }
        }
        return filesToUpload;
    }

    private boolean fileListContainsId(ArrayList<LocalFileInfo> files, String id_path, String id_uri) {
        for (LocalFileInfo file : files) {
            if (id_path.equals(file.getId()) || id_uri.equals(file.getId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Both sides of the history comparison must use this exact transform, so path P is compared as
     * the Base64 of P followed by "1". getBytes() uses the platform default charset, and NO_WRAP
     * keeps the encoded id free of line breaks.
     */
    private String getUploadId(String id) {
        // Base64 of the id with a trailing "1"
        return Base64.encodeToString((id + "1").getBytes(), Base64.NO_WRAP);
    }

    /**
     * Reports the outcome of one uploadCameraRoll run; cancelUploads also calls onFailure.
     */
    public interface Callback {

        void onFailure();

        void onSuccess();
    }
}
