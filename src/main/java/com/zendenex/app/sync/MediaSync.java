/*
 * Keeps one server's downloaded media in step with the device's local item store. sync runs three
 * passes in a fixed order: it drops finished local rows whose file is missing or empty, uploads
 * and clears stored offline actions, then fetches the server's ready sync job items. Each of those
 * items is recorded as a Queued row and has its media file, images, subtitles and parent items
 * queued on the ExoDownloadManager. After the fetch, syncData sends the IDs of finished local
 * items and deletes whatever the server lists back, then signals the callback. reportItemSynced
 * records a file that is already on the device as Completed and reuses the same image, parent-item
 * and syncData steps.
 */
package com.zendenex.app.sync;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;

import com.zendenex.app.AndroidAppHost;
import com.zendenex.app.apiinteraction.ApiClient;
import com.zendenex.app.apiinteraction.Response;
import com.zendenex.app.download.exo.ExoDownloadManager;
import com.zendenex.app.model.dlna.SubtitleDeliveryMethod;
import com.zendenex.app.model.dto.BaseItemDto;
import com.zendenex.app.model.dto.ImageOptions;
import com.zendenex.app.model.dto.MediaSourceInfo;
import com.zendenex.app.model.entities.ChapterInfo;
import com.zendenex.app.model.entities.ImageType;
import com.zendenex.app.model.entities.MediaStream;
import com.zendenex.app.model.entities.MediaStreamType;
import com.zendenex.app.model.logging.ILogger;
import com.zendenex.app.model.mediainfo.MediaProtocol;
import com.zendenex.app.model.sync.ItemFileInfo;
import com.zendenex.app.model.sync.ItemFileType;
import com.zendenex.app.model.sync.SyncDataRequest;
import com.zendenex.app.model.sync.SyncDataResponse;
import com.zendenex.app.model.sync.SyncJobCreationResult;
import com.zendenex.app.model.sync.SyncJobItem;
import com.zendenex.app.sync.data.AndroidFileRepository;
import com.zendenex.app.sync.data.LocalAssetHelper;
import com.zendenex.app.sync.data.SyncJobStatus;
import com.zendenex.app.sync.data.database.AndroidLocalDatabase;
import com.zendenex.app.sync.data.database.ExoAwareLocalDatabase;
import com.zendenex.app.sync.data.database.LocalItem;
import com.zendenex.app.sync.data.database.OfflineAction;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MediaSync {

    private final Context context;
    private final ILogger logger;
    private final ApiClient apiClient;
    private final AndroidLocalDatabase localDatabase;
    private final LocalAssetHelper assetHelper;
    private final AndroidFileRepository fileRepository;
    /**
     * Built by this class in the constructor rather than passed in, so each MediaSync owns its own
     * download manager.
     */
    private final ExoDownloadManager downloadManager;
    private final AppSettings appSettings;

    public MediaSync(Context context, ILogger logger, ApiClient serverApiClient, AndroidLocalDatabase localDatabase,
                     LocalAssetHelper localAssetHelper, AppSettings appSettings) {
        this.context = context;
        this.logger = logger;
        this.apiClient = serverApiClient;
        this.localDatabase = localDatabase;
        this.assetHelper = localAssetHelper;
        // Taken from the asset helper, so path building here and in the helper goes through the
        // same repository instance.
        this.fileRepository = localAssetHelper.getFileRepository();
        this.appSettings = appSettings;

        downloadManager = new ExoDownloadManager(context, logger);
    }

    /**
     * Convenience constructor that builds an ExoAwareLocalDatabase and a LocalAssetHelper over a
     * new AndroidFileRepository, then delegates to the full constructor.
     */
    MediaSync(Context context, ILogger logger, ApiClient serverApiClient, AppSettings appSettings) {
        this(context, logger, serverApiClient,
                new ExoAwareLocalDatabase(context, logger),
                new LocalAssetHelper(context, new AndroidFileRepository(context, logger)),
                appSettings);
    }

    /**
     * Pruning runs first, so rows removed for missing files are not among the IDs that syncData
     * later sends to the server; the server fetch runs last because it ends by calling syncData
     * and the callback.
     */
    void sync(ApiClient apiClient, ServerSync.Callback callback) {
        checkLocalFileExistence();
        reportOfflineActions(apiClient);
        getNewMedia(apiClient, callback);
    }

    /**
     * Uses the client held in the field, unlike sync, which takes the client as an argument.
     */
    public void reportItemSynced(BaseItemDto itemDto, String localPath) {
        reportNewMedia(apiClient, itemDto, localPath);
    }

    private void checkLocalFileExistence() {
        logger.Info("MediaSync: Begin checkLocalFileExistence");
        // Only finished rows (Completed, CompletedWithError, Failed) are checked, so Queued or
        // Transferring items whose file is still being written are left alone.
        final int[] completedListStatus = {SyncJobStatus.Completed.getValue(), SyncJobStatus.CompletedWithError.getValue(), SyncJobStatus.Failed.getValue()};
        // The server id comes from the field client, not from the client passed to sync.
        List<LocalItem> items = localDatabase.getItemsBySyncStatus(apiClient.getServerId(), completedListStatus);
        for (LocalItem item : items) {
            deleteIfEmptyFile(item);
        }
    }

    private void deleteIfEmptyFile(LocalItem item) {
        // folders, etc - don't care
        if (item.getIsFolder() != null && item.getIsFolder()) {
            return;
        }

        // Rows with no local path are kept; parent items stored by downloadParentItem have a null
        // path and so always pass through here.
        if (!TextUtils.isEmpty(item.LocalPath)) {
            File file = new File(item.LocalPath);
            // A missing file and a zero-length file both count as lost; the row is deleted first,
            // and a leftover empty file is then removed, with a failed delete only logged.
            if(!file.exists() || file.length() == 0) {
                logger.Info("MediaSync: File missing at path %s. Removing item...", item.LocalPath);
                localDatabase.deleteLocalItem(item);
                if(file.exists()) {
                    boolean deleted = file.delete();
                    logger.Info("MediaSync: File %s at path %s.", deleted ? "deleted" : "not deleted", item.LocalPath);
                }
            }
        }
    }


    private void reportOfflineActions(ApiClient apiClient) {
        logger.Info("MediaSync: Begin reportOfflineActions");
        List<OfflineAction> actions = localDatabase.getAllOfflineActions(apiClient.getServerId());
        // The local actions are deleted as soon as reportOfflineActions returns; an empty list
        // makes no server call.
        if (!actions.isEmpty()) {
            apiClient.reportOfflineActions(actions);
            localDatabase.deleteOfflineActions(actions);
        }
    }

    /**
     * Asks the server for a sync job covering an item the device already holds, then stores it as
     * Completed under the given path, which skips path building and MediaStore insertion in
     * insertNewItem.
     */
    private void reportNewMedia(final ApiClient apiClient, final BaseItemDto itemDto, final String localPath) {
        logger.Info("MediaSync: Begin reportNewMedia");
        apiClient.getSyncJobForDownloadedItem(itemDto, new Response<SyncJobCreationResult>() {

            @Override
            public void onResponse(SyncJobCreationResult creationResult) {
                // The job id is narrowed to int to fill SyncJobItemId.
                LocalItem localItem = insertNewItem(apiClient, itemDto, (int) creationResult.Job.Id, SyncJobStatus.Completed, null, localPath);
                // Returning here also skips syncData, so an item that already exists triggers no
                // server reconciliation on this path.
                if (localItem == null) {
                    //Item already exists or could not be stored
                    return;
                }
                getImages(apiClient, localItem);
                getParentItems(apiClient, itemDto);
                syncDataNoCallback();
            }

            @Override
            public void onError(Exception ex) {
                logger.ErrorException("MediaSync: Error in reportNewMedia", ex);
                // The error path still reconciles with the server even though no local row was
                // written.
                syncDataNoCallback();
            }

            // Runs syncData with a callback that ignores both outcomes, since reportItemSynced has
            // no caller to notify.
            private void syncDataNoCallback() {
                syncData(apiClient, new ServerSync.Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure() {
                    }
                });
            }
        });
    }

    /**
     * Each ready item is handled synchronously in the loop, but its downloads are only queued, so
     * syncData runs before any file finishes; for example, three items give three getNewItem calls
     * and then one syncData.
     */
    private void getNewMedia(final ApiClient apiClient, final ServerSync.Callback callback) {
        logger.Info("MediaSync: Begin getNewMedia");
        apiClient.getReadySyncItems(new Response<SyncJobItem[]>() {
            @Override
            public void onResponse(SyncJobItem[] jobItems) {
                logger.Info("MediaSync: getReadySyncItems returned %d items", jobItems.length);

                for (SyncJobItem jobItem : jobItems) {
                    getNewItem(jobItem, apiClient);
                }
                syncData(apiClient, callback);
            }

            @Override
            public void onError(Exception ex) {
                logger.ErrorException("MediaSync: Error in getNewMedia", ex);
                // A failed fetch still runs syncData, so removals ordered by the server are
                // applied on every sync.
                syncData(apiClient, callback);
            }
        });
    }

    /**
     * Returns null when a row for this server and item is already Queued, Transferring or
     * Completed; any other status, such as Failed or CompletedWithError, falls through the switch
     * and the item is stored again. It returns null as well when a MediaStore entry cannot be
     * created.
     */
    private LocalItem insertNewItem(ApiClient apiClient, BaseItemDto remoteItem, int syncJobItemId, SyncJobStatus newStatus, String originalFileName, String localPath) {
        SyncJobStatus existingItemStatus = localDatabase.getSyncStatusForLibraryItem(apiClient.getServerId(), remoteItem.getId());
        if (existingItemStatus != null) {
            logger.Info("MediaSync: insertNewItem found existing item with sync status %s", existingItemStatus.name());
            switch (existingItemStatus) {
                case Queued:
                    return null;
                case Transferring:
                    return null;
                case Completed:
                    return null;
            }
        }

        // A null path means a fresh download, so the path is built from the item's directory and
        // file name; a content-scheme result means the file lives in MediaStore, and the real path
        // comes from the inserted entry.
        if (localPath == null) {
            localPath = getLocalPath(originalFileName, remoteItem);
            Uri localUri = Uri.parse(localPath);

            if ("content".equalsIgnoreCase(localUri.getScheme())) {
                Exception insertException = null;
                String tempPath = null;
                try {
                    tempPath = fileRepository.insertNewMediaStoreItem(context, localUri, remoteItem);
                } catch (Exception ex) {
                    insertException = ex;
                }
                // Both a thrown exception and a null result abort the insert, so no row is written
                // without a usable path.
                if (insertException != null || tempPath == null) {
                    if (insertException != null) {
                        logger.ErrorException("Failed to insert new MediaStore item.", insertException);
                    } else {
                        logger.Error("Failed to insert new MediaStore item.");
                    }
                    return null;
                }
                localPath = tempPath;
            }
        }

        // Ensures at least one media source exists so the local path and File protocol are always
        // recorded on the stored item, even when the server sent none.
        List<MediaSourceInfo> mediaSources = remoteItem.getMediaSources();
        if (mediaSources == null) {
            mediaSources = new ArrayList<>();
            remoteItem.setMediaSources(mediaSources);
        }
        if (mediaSources.isEmpty()) {
            mediaSources.add(new MediaSourceInfo());
        }
        for (MediaSourceInfo mediaSource : remoteItem.getMediaSources()) {
            mediaSource.setPath(localPath);
            mediaSource.setProtocol(MediaProtocol.File);

            // Internal subtitle streams (other than video side data) are delivered embedded in the local file
            for (MediaStream stream : mediaSource.getMediaStreams()) {
                // Only internal subtitle streams change to Embed; external streams and
                // VideoSideData keep their delivery method.
                if (stream.getType() == MediaStreamType.Subtitle && !stream.getIsExternal() && stream.getDeliveryMethod() != SubtitleDeliveryMethod.VideoSideData) {
                    stream.setDeliveryMethod(SubtitleDeliveryMethod.Embed);
                }
            }
        }

        LocalItem localItem = new LocalItem();
        localItem.setItem(remoteItem);
        localItem.ItemId = remoteItem.getId();
        localItem.ServerId = remoteItem.getServerId();
        localItem.SyncJobItemId = syncJobItemId;
        localItem.Status = newStatus;

        localItem.LocalPath = localPath;

        // Inserting a row that already exists, such as a Failed item being queued again, throws
        // SQLiteException; the row id is then looked up and the existing row is overwritten with
        // the new data. Other exception types are not caught.
        try {
            localItem.Id = localDatabase.insertLocalItem(localItem);
        } catch (android.database.sqlite.SQLiteException lastException) {
            // If it exists find the row id
            localItem.Id = localDatabase.getLibraryItemId(localItem.ServerId, localItem.ItemId);

            // Since it already exists, will need to update the row
            localDatabase.updateLocalItem(localItem);
        }

        logger.Info("MediaSync: finished insertNewItem with sync status %s", newStatus.name());

        return localItem;
    }

    private void getNewItem(SyncJobItem jobItem, ApiClient apiClient) {
        logger.Info("MediaSync: Begin getNewItem");

        // The flag is set before the insert, so it becomes true even when the item is skipped as
        // already present.
        appSettings.setHasDownloaded(true);

        // The path argument is null so insertNewItem builds the target path from OriginalFileName.
        LocalItem localItem = insertNewItem(apiClient, jobItem.Item, jobItem.SyncJobItemId, SyncJobStatus.Queued, jobItem.OriginalFileName, null);
        if (localItem == null) {
            //Item already exists or could not be stored
            return;
        }
        downloadMedia(apiClient, jobItem, localItem);
    }

    /**
     * Queues the media file from Sync/JobItems/{SyncJobItemId}/File with the access token as the
     * api_key parameter, labelled with the local row id and item name. Images, subtitles and
     * parent items are queued right after, without waiting for the file.
     */
    private void downloadMedia(ApiClient apiClient, SyncJobItem jobItem, LocalItem localItem) {

        logger.Info("MediaSync: Begin downloadMedia");

        HashMap<String, String> params = new HashMap<>();
        params.put("api_key", apiClient.getAccessToken());

        String requestUrl = apiClient.getUrl("Sync/JobItems/" + jobItem.SyncJobItemId + "/File", params);
        downloadManager.queueDownload(requestUrl, localItem.LocalPath, String.valueOf(localItem.Id), localItem.getItem().getName(), true, "");

        getImages(apiClient, localItem);
        getSubtitles(apiClient,jobItem,localItem);
        getParentItems(apiClient, localItem.getItem());
    }

    /**
     * The item's own images are fetched only when it has an id; series, season, album and parent
     * images are checked independently. Each image goes through downloadImage, which skips files
     * already on disk.
     */
    private void getImages(final ApiClient apiClient, final LocalItem localItem) {

        logger.Info("MediaSync: Begin getImages");

        final BaseItemDto item = localItem.getItem();
        final String serverId = item.getServerId();

        if (item.getId() != null) {
            if (item.getHasDisplayPrimaryImage()) {
                downloadImage(localItem, apiClient, serverId, item.getDisplayPrimaryImageItemId(), item.getDisplayPrimaryImageTag(), ImageType.Primary);
            }
            if (item.getHasLogo()) {
                downloadImage(localItem, apiClient, serverId, item.getId(), item.getImageTags().get(ImageType.Logo), ImageType.Logo);
            }
            if (item.getHasArtImage()) {
                downloadImage(localItem, apiClient, serverId, item.getId(), item.getImageTags().get(ImageType.Art), ImageType.Art);
            }
            if (item.getHasBanner()) {
                downloadImage(localItem, apiClient, serverId, item.getId(), item.getImageTags().get(ImageType.Banner), ImageType.Banner);
            }
            if (item.getHasThumb()) {
                downloadImage(localItem, apiClient, serverId, item.getId(), item.getImageTags().get(ImageType.Thumb), ImageType.Thumb);
            }
            // Only the first backdrop tag is fetched, stored under index 0.
            if (item.getBackdropImageTags() != null && item.getBackdropImageTags().size() > 0) {
                downloadImage(localItem, apiClient, serverId, item.getId(), item.getBackdropImageTags().get(0), ImageType.Backdrop);
            }
        }
        if (item.getSeriesId() != null && item.getSeriesPrimaryImageTag() != null) {
            downloadImage(localItem, apiClient, serverId, item.getSeriesId(), item.getSeriesPrimaryImageTag(), ImageType.Primary);
        }
        if (item.getSeasonId() != null) {
            // The season's primary image needs a server fetch because the item carries no tag for
            // it; the callback runs asynchronously and may finish after the finish message below
            // is logged.
            apiClient.getItem(apiClient.getUserId(), item.getSeasonId(), new Response<BaseItemDto>() {
                @Override
                public void onResponse(BaseItemDto response) {
                    if (response.getHasDisplayPrimaryImage()) {

                        downloadImage(localItem,
                                apiClient,
                                serverId,
                                response.getDisplayPrimaryImageItemId(),
                                response.getDisplayPrimaryImageTag(),
                                ImageType.Primary);
                    }
                }
            });
        }
        if (item.getAlbumId() != null && item.getAlbumPrimaryImageTag() != null) {
            downloadImage(localItem, apiClient, serverId, item.getAlbumId(), item.getAlbumPrimaryImageTag(), ImageType.Primary);
        }
        if (item.getParentThumbItemId() != null && item.getParentThumbImageTag() != null) {
            downloadImage(localItem, apiClient, serverId, item.getParentThumbItemId(), item.getParentThumbImageTag(), ImageType.Thumb);
        }
        if (item.getParentLogoItemId() != null && item.getParentLogoImageTag() != null) {
            downloadImage(localItem, apiClient, serverId, item.getParentLogoItemId(), item.getParentLogoImageTag(), ImageType.Logo);
        }
        if (item.getParentPrimaryImageItemId() != null && item.getParentPrimaryImageTag() != null) {
            downloadImage(localItem, apiClient, serverId, item.getParentPrimaryImageItemId(), item.getParentPrimaryImageTag(), ImageType.Primary);
        }

        // Each chapter image is keyed by its ChapterIndex, so chapters of one item get separate
        // files.
        for (ChapterInfo chapter : item.getChapters()) {
            downloadImage(localItem, apiClient, serverId, item.getId(), chapter.ImageTag, ImageType.Chapter, chapter.ChapterIndex);
        }
        logger.Info("MediaSync: Finished getImages");
    }

    private void downloadImage(LocalItem localItem, ApiClient apiClient, String serverId, String itemId, String tag, ImageType type) {
        downloadImage(localItem, apiClient, serverId, itemId, tag, type, 0);
    }

    /**
     * Builds the target path from server, item, type and index and returns early if that file
     * exists, so a repeated sync downloads nothing twice. Backdrops keep their full width and
     * every other type is capped at 400 pixels. The image index is sent only when above zero; for
     * example, chapter 3 sends ImageIndex 3, while chapter 0 requests the same URL as an unindexed
     * image but still uses its own index-0 path.
     */
    private void downloadImage(LocalItem localItem, ApiClient apiClient, String serverId, String itemId, String tag, ImageType type, int imageIndex) {

        String localPath = assetHelper.getLocalMetadataPath(serverId, itemId, type.toString(), imageIndex);
        File localFile = new File(localPath);
        if (localFile.exists()) {
            logger.Info("MediaSync: downloadImage - skip existing: " + itemId + " " + type + "_" +imageIndex);
            return;
        }

        Integer maxWidth = type == ImageType.Backdrop ? null : 400;

        ImageOptions options = new ImageOptions();
        options.setTag(tag);
        options.setImageType(type);
        options.setMaxWidth(maxWidth);
        if (imageIndex > 0) {
            options.setImageIndex(imageIndex);
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("api_key", apiClient.getAccessToken());

        String url = apiClient.getScaledImageUrl(itemId, options, params);

        logger.Info("MediaSync: downloadImage " + itemId + " " + type + "_" + imageIndex);
        downloadManager.queueInternalDownload(url, localPath);
    }

    /**
     * Only additional files of type Subtitles are handled, and they are matched against the
     * streams of the first media source alone.
     */
    private void getSubtitles(final ApiClient apiClient, final SyncJobItem jobItem, final LocalItem localItem) {

        logger.Info("MediaSync: Begin getSubtitles");
        List<MediaSourceInfo> mediaSources = jobItem.Item.getMediaSources();
        if (mediaSources == null || mediaSources.isEmpty()) {
            logger.Info("MediaSync: Cannot download subtitles because video has no media source info.");
            return;
        }

        ArrayList<ItemFileInfo> subtitleFiles = new ArrayList<>();
        for (ItemFileInfo file : jobItem.AdditionalFiles) {
            if (file.Type == ItemFileType.Subtitles) {
                subtitleFiles.add(file);
            }
        }

        MediaSourceInfo mediaSource = mediaSources.get(0);
        for (ItemFileInfo file : subtitleFiles) {
            downloadSubtitles(apiClient, file, jobItem, localItem, mediaSource);
        }
    }

    /**
     * Finds the subtitle stream whose index equals the file's Index; a file with no matching
     * stream is skipped.
     */
    private void downloadSubtitles(ApiClient apiClient, ItemFileInfo file, SyncJobItem jobItem, LocalItem localItem, MediaSourceInfo mediaSource) {
        MediaStream mediaStream = null;
        for (MediaStream stream : mediaSource.getMediaStreams()) {
            if (stream.getType() == MediaStreamType.Subtitle && stream.getIndex() == file.Index) {
                mediaStream = stream;
                break;
            }
        }

        if (mediaStream == null) {
            logger.Info("MediaStream: Cannot download subtitles because matching stream info was not found.");
            return;
        }

        String subtitleSaveFilePath = assetHelper.getSubtitleSaveFilePath(localItem, jobItem.OriginalFileName,
                mediaStream.getLanguage(), mediaStream.getIsForced(), mediaStream.getIsHearingImpaired(), mediaStream.getCodec());
        File localFile = new File(subtitleSaveFilePath);

        // The stream is pointed at the external file and the row is saved before the existence
        // check, so a subtitle already on disk is still recorded as External.
        mediaStream.setPath(subtitleSaveFilePath);
        mediaStream.setDeliveryMethod(SubtitleDeliveryMethod.External);
        localDatabase.updateLocalItem(localItem);

        if (localFile.exists()) {
            logger.Info("MediaSync: downloadSubtitles - skip existing: " + subtitleSaveFilePath);
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("api_key", apiClient.getAccessToken());

        try {
            // UTF-8 is always supported by the platform, so the fallback to the raw name only
            // satisfies the checked exception.
            params.put("name", URLEncoder.encode(file.Name, StandardCharsets.UTF_8.toString()));
        } catch (UnsupportedEncodingException e) {
            params.put("name", file.Name);
        }

        // The subtitle is requested by job item id plus the encoded file name from
        // Sync/JobItems/{id}/AdditionalFiles.
        String requestUrl = apiClient.getUrl("Sync/JobItems/" + jobItem.SyncJobItemId + "/AdditionalFiles", params);
        downloadManager.queueInternalDownload(requestUrl, subtitleSaveFilePath);
    }

    /**
     * Stores series, season and album entries; the parent id is stored too only when an album is
     * set and the parent differs from it. For example, a track with album A and parent A stores
     * only A, while parent F stores both A and F.
     */
    private void getParentItems(ApiClient apiClient, BaseItemDto libraryItem) {
        logger.Info("MediaSync: Begin getParentItems");
        if (libraryItem.getSeriesId() != null) {
            downloadParentItem(apiClient, libraryItem.getSeriesId());
        }
        if (libraryItem.getSeasonId() != null) {
            downloadParentItem(apiClient, libraryItem.getSeasonId());
        }
        if (libraryItem.getAlbumId() != null) {
            downloadParentItem(apiClient, libraryItem.getAlbumId());
            if (!libraryItem.getAlbumId().equals(libraryItem.getParentId()) && libraryItem.getParentId() != null) {
                downloadParentItem(apiClient, libraryItem.getParentId());
            }
        }
    }

    /**
     * Fetches the parent from the server and stores it as a Completed row with no local path and
     * no job item id, so checkLocalFileExistence keeps it and syncData reports its id. Only the
     * success callback is handled.
     */
    private void downloadParentItem(ApiClient apiClient, String itemId) {

        apiClient.getItem(apiClient.getUserId(), itemId, new Response<BaseItemDto>() {
            @Override
            public void onResponse(BaseItemDto item) {

                // The stored copy is marked deletable but not downloadable or syncable, and its
                // special feature count is cleared.
                item.setCanDelete(true);
                item.setCanDownload(false);
                item.setSupportsSync(false);
                item.setSpecialFeatureCount(null);
                //keep only the first backdrop image
                if (item.getBackdropImageTags() != null && item.getBackdropImageTags().size() > 1) {
                    ArrayList<String> backdropTags = new ArrayList<>();
                    backdropTags.add(item.getBackdropImageTags().get(0));
                    item.setBackdropImageTags(backdropTags);
                }
                // Parent-level backdrop, art and logo tags are cleared on the stored copy.
                item.setParentBackdropImageTags(null);
                item.setParentArtImageTag(null);
                item.setParentLogoImageTag(null);

                LocalItem localItem = new LocalItem();
                localItem.setItem(item);
                localItem.ItemId = item.getId();
                localItem.ServerId = item.getServerId();
                localItem.LocalPath = null;
                localItem.Status = SyncJobStatus.Completed;

                try {
                    // A duplicate insert is ignored, so an existing parent row is not refreshed
                    // with the newly fetched data.
                    localDatabase.insertLocalItem(localItem);
                } catch (android.database.sqlite.SQLiteException lastException) {
                    //already exists - no big deal
                    logger.Info("MediaSync: Parent item '%s' already exists", item.getName());
                }
            }
        });
    }

    /**
     * Joins the directory segments and the local file name with "##" into one string that
     * getFullPath resolves. For example, segments Show and Season 1 plus ep.mkv give Show##Season
     * 1##ep.mkv.
     */
    private String getLocalPath(String fileName, BaseItemDto item) {
        ArrayList<String> paths = assetHelper.getDirectoryPath(item);
        paths.add(assetHelper.getLocalFileName(item, fileName));
        String tempPath = TextUtils.join("##", paths);

        return fileRepository.getFullPath(tempPath, true, false,false);
    }

    /**
     * Sends the device id and the ids of all finished rows, including parent items; Queued and
     * Transferring rows, such as downloads queued in this run, are left out. A null response or an
     * error reports failure, and only a response leads to removals.
     */
    private void syncData(ApiClient apiClient, final ServerSync.Callback callback) {
        logger.Info("MediaSync: Begin syncData");
        final int[] completedListStatus = {SyncJobStatus.Completed.getValue(), SyncJobStatus.CompletedWithError.getValue(), SyncJobStatus.Failed.getValue()};
        List<LocalItem> allLocalItems = localDatabase.getItemsBySyncStatus(apiClient.getServerId(), completedListStatus);

        ArrayList<String> localItemIds = new ArrayList<>();
        for (LocalItem localItem : allLocalItems) {
            localItemIds.add(localItem.ItemId);
        }

        SyncDataRequest request = new SyncDataRequest(AndroidAppHost.getDeviceId(context), localItemIds);

        apiClient.syncData(request, new Response<SyncDataResponse>() {

            @Override
            public void onResponse(SyncDataResponse response) {
                logger.Info("MediaSync: Exit syncData");
                if (response != null) {
                    afterSyncData(response, callback);
                } else {
                    callback.onFailure();
                }
            }

            @Override
            public void onError(Exception ex) {
                logger.ErrorException("MediaSync: Error in syncData", ex);
                callback.onFailure();
            }
        });
    }

    /**
     * Removal runs synchronously before onSuccess, so the callback sees the store already cleaned.
     */
    private void afterSyncData(SyncDataResponse response, ServerSync.Callback callback) {
        logger.Info("MediaSync: Begin afterSyncData");
        logger.Info("MediaSync: afterSyncData found %d item(s) to remove", response.ItemIdsToRemove.size());

        removeItems(response.ItemIdsToRemove);
        callback.onSuccess();
    }

    /**
     * Ids with no local row are skipped. Files are removed before the rows are deleted, and
     * deleteLocalItemsAndContainers returns the container rows left empty, whose files are then
     * removed as well. An empty list still calls the database with no items.
     */
    public void removeItems(List<String> itemIds) {

        List<LocalItem> itemsToDelete = new ArrayList<>();
        for (String id : itemIds) {
            // Lookups use the field client's server id, whichever client started the sync.
            LocalItem item = localDatabase.getLocalItem(apiClient.getServerId(), id);
            if (item != null) {
                assetHelper.removeLocalFiles(item);
                itemsToDelete.add(item);
            }
        }
        List<LocalItem> emptyContainerItems = localDatabase.deleteLocalItemsAndContainers(apiClient.getServerId(), itemsToDelete);

        logger.Info("MediaSync: afterSyncData found %d empty container item(s)", emptyContainerItems.size());
        for (LocalItem emptyContainerItem : emptyContainerItems) {
            logger.Info("MediaSync: Deleting container item: %s", emptyContainerItem.getItem().getName());
            assetHelper.removeLocalFiles(emptyContainerItem);
        }
        logger.Info("MediaSync: Exit afterSyncData");
    }
}
