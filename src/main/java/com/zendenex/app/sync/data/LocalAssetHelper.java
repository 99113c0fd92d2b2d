/*
 * Builds the on-device locations for synced items, their images and subtitles, and deletes those
 * files when an item is removed. Path methods return segment lists or joined strings and hand
 * naming, joining and resolving to the AndroidFileRepository held for the helper's lifetime.
 * getDirectoryPath derives a folder hierarchy from the item's type and names.
 * getSubtitleSaveFilePath reuses that hierarchy on Android R and later, and otherwise uses the
 * item's LocalPath folder. removeLocalFiles deletes the main file, the external stream files and
 * then the cached images, whose paths come from getLocalMetadataPath.
 */
package com.zendenex.app.sync.data;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.zendenex.app.logging.AppLogger;
import com.zendenex.app.model.dto.BaseItemDto;
import com.zendenex.app.model.dto.MediaSourceInfo;
import com.zendenex.app.model.entities.ImageType;
import com.zendenex.app.model.entities.MediaStream;
import com.zendenex.app.sync.data.database.LocalItem;

import java.util.ArrayList;

public class LocalAssetHelper
{
    // region Private Properties

    private final AndroidFileRepository fileRepository;

    private final Context context;

    // endregion

    // region Constructors

    public LocalAssetHelper(Context context) {
        // Builds a default repository with the app logger; the two-argument constructor lets
        // callers supply their own repository.
        this(context, new AndroidFileRepository(context, AppLogger.getLogger(context)));
    }

    public LocalAssetHelper(Context context, AndroidFileRepository fileRepository)
    {
        this.fileRepository = fileRepository;
        // Keeps the application context instead of the one passed in, so the helper does not hold
        // a shorter-lived context such as an Activity alive.
        this.context = context.getApplicationContext();
    }

    // endregion

    // region Public Methods

    public ArrayList<String> getDirectoryPath(BaseItemDto item)
    {
        ArrayList<String> path = new ArrayList<>();

        String type = item.getType().toLowerCase();
        String mediaType = item.getMediaType() == null
                ? ""
                : item.getMediaType().toLowerCase();

        // Exactly one top-level category is picked, tested in this order: an episode whose media
        // type is video lands in TV, not Videos. A type matching no branch gets no category
        // segment at all.
        if (type.equalsIgnoreCase("episode") || type.equalsIgnoreCase("series") || type.equalsIgnoreCase("season"))
        {
            path.add("TV");
        }
        else if (type.equalsIgnoreCase("trailer"))
        {
            path.add("Trailers");
        }
        else if (mediaType.equalsIgnoreCase("video"))
        {
            path.add("Videos");
        }
        else if (type.equalsIgnoreCase("audio") || type.equalsIgnoreCase("musicalbum") || type.equalsIgnoreCase("musicartist"))
        {
            path.add("Music");
        }
        else if (type.equalsIgnoreCase("photo") || type.equalsIgnoreCase("photoalbum"))
        {
            path.add("Photos");
        }
        else if (type.equalsIgnoreCase("game") || type.equalsIgnoreCase("gamesystem"))
        {
            path.add("Games");
        }
        else if (type.equalsIgnoreCase("book") || mediaType.equalsIgnoreCase("book"))
        {
            path.add("Books");
        }

        // Each non-null name below is appended in this fixed order, giving for example TV, series,
        // season for an episode, or Music, album artist, album for a track.
        String albumArtist = item.getAlbumArtist();
        if (albumArtist != null) {
            path.add(albumArtist);
        }

        String seriesName = item.getSeriesName();
        if (seriesName != null) {
            path.add(seriesName);
        }

        String seasonName = item.getSeasonName();
        if (seasonName != null) {
            path.add(seasonName);
        }

        String album = item.getAlbum();
        if (album != null) {
            path.add(album);
        }

        String gameSystem = item.getGameSystem();
        if (gameSystem != null) {
            path.add(gameSystem);
        }

        // The item's own name becomes the last folder only for non-episode videos, games and
        // folder items; an episode stays directly in its season folder.
        if ((mediaType.equalsIgnoreCase("video") && !type.equalsIgnoreCase("episode"))
                || type.equalsIgnoreCase("game")
                || item.getIsFolderItem()) {
            path.add(item.getName());
        }

        // Every segment, including the fixed category names, goes through getValidFileName, so the
        // returned list holds the repository's file-name forms, not the raw server strings.
        ArrayList<String> validatedPath = new ArrayList<>();
        for (String segment : path) {
            validatedPath.add(fileRepository.getValidFileName(segment));
        }

        return validatedPath;
    }

    public String getLocalFileName(BaseItemDto item, String container)
    {
        // A non-null container alone becomes the name; the item's name is used only when container
        // is null.
        String name = container == null
                ? item.getName()
                : container;
        return fileRepository.getValidFileName(name);
    }

    public ArrayList<String> getImagePath(String serverId, String itemId, String imageType, int imageIndex)
    {
        ArrayList<String> path = new ArrayList<>();

        path.add("images");
        // The image name combines id, type and index, e.g. item abc, type Primary and index 0 give
        // the segments images and abc_Primary_0.
        path.add(itemId + "_" + imageType + "_" + imageIndex);

        return path;
    }

    public String getLocalMetadataPath(String serverId, String itemId, String imageType, int imageIndex)
    {
        // The segments are joined with ## into the single path string that getFullPath receives;
        // deleteImage removes the file at the returned path.
        String path = TextUtils.join("##", getImagePath(serverId, itemId, imageType, imageIndex));
        return fileRepository.getFullPath(path, true, true, false);
    }

    public String getSubtitleSaveFilePath(LocalItem item,
                                          String fileName,
                                          String language,
                                          boolean isForced,
                                          boolean isHearingImpaired,
                                          String extension)
    {
        // Builds base[.language][.forced][.sdh].extension, e.g. movie.srt with language ENG,
        // forced set and extension SRT gives movie.eng.forced.srt when getValidFileName leaves
        // movie as it is.
        fileName = getNameWithoutExtension(fileName);
        fileName = fileRepository.getValidFileName(fileName);

        if (language != null)
        {
            fileName += ("." + language.toLowerCase());
        }

        if (isForced)
        {
            fileName += ".forced";
        }

        if (isHearingImpaired)
        {
            fileName += ".sdh";
        }

        fileName += ("." + extension.toLowerCase());

        String outputDirectory;

        // From Android R the directory is rebuilt from the item's metadata through
        // getDirectoryPath; on older versions the subtitle goes into the parent folder of the
        // item's LocalPath.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ArrayList<String> path = getDirectoryPath(item.getItem());
            outputDirectory = fileRepository.getFullPath(path.toArray(new String[0]), false, true, false);
        } else {
            outputDirectory = fileRepository.getParentPath(item.LocalPath);
        }

        return fileRepository.combinePath(outputDirectory, fileName);
    }

    private String getNameWithoutExtension(String fileName) {
        // A dot counts as an extension start only after the first character, so .hidden and names
        // without a dot are returned whole, while archive.tar.gz loses only .gz.
        int extensionIndex = fileName.lastIndexOf(".");
        if (extensionIndex > 0) {
            return fileName.substring(0, extensionIndex);
        }
        return fileName;
    }

    public void removeLocalFiles(LocalItem localItem)
    {
        // The main file, any parent folders it leaves empty and its MediaStore entry are removed
        // only when a local path is recorded.
        if (localItem.LocalPath != null)
        {
            fileRepository.deleteFile(localItem.LocalPath);
            fileRepository.deleteEmptyParentFolders(localItem.LocalPath);
            fileRepository.removeMediaStoreInsert(context, localItem.LocalPath);
        }

        if (localItem.getItem() != null && localItem.getItem().getMediaSources() != null)
        {
            for (MediaSourceInfo source : localItem.getItem().getMediaSources())
            {
                if (source.getMediaStreams() != null)
                {
                    for (MediaStream stream : source.getMediaStreams())
                    {
                        // Only streams that carry their own path are deleted; the null checks let
                        // items without sources or streams pass through.
                        if (stream.getPath() != null) {
                            fileRepository.deleteFile(stream.getPath());
                        }
                    }
                }
            }
        }

        // Images are removed whether or not the item had a LocalPath.
        removeImages(localItem);
    }

    private void removeImages(LocalItem localItem)
    {
        BaseItemDto item = localItem.getItem();
        String serverId = localItem.ServerId;

        String itemId = item == null ? null : item.getId();
        // Without an item or its id the image names cannot be built, so no images are removed.
        if (itemId == null) {
            return;
        }

        // Only image types the item reports having are deleted.
        if (item.getHasPrimaryImage()) {
            deleteImage(serverId, itemId, ImageType.Primary);
        }
        if (item.getHasLogo())
        {
            deleteImage(serverId, itemId, ImageType.Logo);
        }
        if (item.getHasArtImage())
        {
            deleteImage(serverId, itemId, ImageType.Art);
        }
        if (item.getHasBanner())
        {
            deleteImage(serverId, itemId, ImageType.Banner);
        }
        if (item.getHasThumb())
        {
            deleteImage(serverId, itemId, ImageType.Thumb);
        }
    }

    private void deleteImage(String serverId, String itemId, ImageType imageType)
    {
        // Index 0 is always used here, so only the first image of each type is targeted.
        String path = getLocalMetadataPath(serverId, itemId, imageType.toString(), 0);
        fileRepository.deleteFile(path);
    }

    public AndroidFileRepository getFileRepository() {
        return fileRepository;
    }

    // endregion
}
