/*
 * Turns a media server's library into media-browser entries: each fetch method builds a map of
 * query parameters, calls an asynchronous ApiClient method, and in the callback converts every
 * returned BaseItemDto into a MediaBrowserCompat.MediaItem or MediaMetadataCompat before handing
 * the list to the caller's Response. Every media id is a slash path that starts with the server
 * id, optionally followed by one of the root constants and then the item id. This lets a later
 * browse request tell which server and which kind of listing a node belongs to. Large listings are
 * paged by PAGE_SIZE, with the page number carried in a "?page=" suffix on the media id. Image
 * URLs come from a fallback chain over the item's image fields. The only state shared across calls
 * is the ConnectionManager taken from the application and the fixed list of allowed collection
 * types.
 */
package com.zendenex.app.media;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import com.zendenex.app.MainApp;
import com.zendenex.app.R;
import com.zendenex.app.apiinteraction.ApiClient;
import com.zendenex.app.apiinteraction.Response;
import com.zendenex.app.apiinteraction.android.ConnectionManager;
import com.zendenex.app.model.dto.BaseItemDto;
import com.zendenex.app.model.dto.ImageOptions;
import com.zendenex.app.model.dto.UserItemDataDto;
import com.zendenex.app.model.entities.ImageType;
import com.zendenex.app.model.logging.ILogger;
import com.google.common.math.DoubleMath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MediaSource {
    /**
     * Collection types that getUserViews lets through; the server value is lowercased before the
     * lookup, so they must stay lowercase here.
     */
    public static final String[] COLLECTION_TYPES_SUBSET_CAR = {"music", "audiobooks", "playlists"};

    /**
     * Keys placed in MediaItem extras bundles as display hints for the browsing client; they are
     * sent as plain strings, so their spelling must match what the client reads.
     */
    public static final String CONTENT_STYLE_SUPPORTED = "android.media.browse.CONTENT_STYLE_SUPPORTED";
    public static final String CONTENT_STYLE_BROWSABLE_HINT = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT";
    public static final String CONTENT_STYLE_PLAYABLE_HINT = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT";
    public static final String CONTENT_STYLE_SINGLE_ITEM = "android.media.browse.CONTENT_STYLE_SINGLE_ITEM_HINT";
    public static final String EXTRA_MEDIA_SEARCH_SUPPORTED = "android.media.browse.SEARCH_SUPPORTED";
    public static final String EXTRA_CONTENT_STYLE_GROUP_TITLE_HINT = "android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT";
    public static final String TABS_OPT_IN_HINT = "android.media.browse.AUTO_TABS_OPT_IN_HINT";
    /**
     * Values stored under the content-style hint keys; the list value is used both for user views
     * and for the top next-page entry.
     */
    public static final int CONTENT_STYLE_LIST_ITEM_HINT_VALUE = 1;
    public static final int CONTENT_STYLE_GRID_ITEM_HINT_VALUE = 2;
    /**
     * Media id given to video children in getMediaIdForChildItem, in place of a real server path.
     */
    static final String EMPTY_PATH = "@empty@";
    /**
     * Root tokens form the middle segment of media ids such as "serverId/__ARTISTS__/itemId"; they
     * must stay distinct from one another and from real item ids, since id parsing depends on
     * them.
     */
    public static final String FAVORITE_ROOT = "__FAVORITE__";
    public static final String FAVORITE_ARTISTS = "__FAVORITE_ARTISTS__";
    public static final String FAVORITE_ALBUMS = "__FAVORITE_ALBUMS__";
    public static final String FAVORITE_SONGS = "__FAVORITE_SONGS__";
    public static final String RECENT_ROOT = "__RECENT__";
    public static final String FREQUENT_ROOT = "__FREQUENT__";
    public static final String LATEST_ROOT = "__LATEST__";
    public static final String CONTINUE_ROOT = "__CONTINUE__";
    /**
     * Prefix joined with a drawable's resource entry name to build the icon URIs of the Play All,
     * Shuffle and next-page entries.
     */
    static final String RESOURCE_ROOT_URI = "android.resource://com.zendenex.app/drawable/";
    public static final String ARTIST_ROOT = "__ARTISTS__";
    public static final String ALBUM_ARTIST_ROOT = "__ALBUM_ARTIST__";
    public static final String COMPOSERS_ROOT = "__COMPOSERS__";
    public static final String GENRES_ROOT = "__GENRES__";
    public static final String TAGS_ROOT = "__TAGS__";
    public static final String ALBUMS_ROOT = "__ALBUMS__";
    public static final String SONGS_ROOT = "__SONGS__";
    public static final String PLAYLIST_ROOT = "__PLAYLIST__";
    public static final String SHUFFLE = "__SHUFFLE__";
    public static final String USER_VIEW = "__USER_VIEW__";
    /**
     * Suffix carrying the page number on a media id, e.g. "srv/__ALBUMS__/abc?page=2";
     * handlePagedResponse cuts it off before appending the next number.
     */
    static final String pageQuery = "?page=";
    /**
     * Items per request in every paged query; StartIndex is page * PAGE_SIZE, so page 2 starts at
     * record 1000.
     */
    public static final int PAGE_SIZE = 500;
    /**
     * Taken from the application object once, in the constructor; it supplies every server client
     * looked up by this class.
     */
    private final ConnectionManager connectionManager;
    private final Context context;
    private ILogger logger;
    /**
     * Mutable copy of COLLECTION_TYPES_SUBSET_CAR, so the shared static array is not the list that
     * getUserViews reads.
     */
    private final ArrayList<String> allowedCollectionTypes;

    /**
     * The context's application must be a MainApp, or the cast throws a ClassCastException before
     * any field is set.
     */
    public MediaSource(Context context, ILogger logger) {
        connectionManager = ((MainApp) context.getApplicationContext()).getConnectionManager();
        this.context = context;
        this.logger = logger;
        allowedCollectionTypes = new ArrayList<>(Arrays.asList(COLLECTION_TYPES_SUBSET_CAR));
    }

    /**
     * Returns a new list holding the manager's clients, most recently accessed first. Sorting the
     * copy leaves the manager's own collection order alone.
     */
    public List<ApiClient> getServerList() {
        List<ApiClient> servers = new ArrayList<>(connectionManager.getApiClients());

        // sort the list in order of last connection
        Collections.sort(servers, (s1, s2) -> Long.compare(s2.getDateLastAccessed(), s1.getDateLastAccessed()));
        for (ApiClient server : servers) {
            // As a side effect of listing, this starts reconnects for clients that have a token
            // but no address. The returned list still contains those clients, whatever the
            // reconnect outcome.
            if (server.hasAccessToken() && server.getServerAddress() == null) {
                // Signed in but no known address: try reconnecting in the background
                server.tryBackgroundReconnect();
            }
        }
        return servers;
    }

    /**
     * Returns null both when no client was used before and when the last client has no access
     * token, so callers can test for a usable signed-in client with one null check.
     */
    public ApiClient getLastUsedClient() {
        ApiClient client = connectionManager.getLastUsedApiClient();
        if (client == null || !client.hasAccessToken()) {
            return null;
        } else {
            return client;
        }
    }

    public ApiClient getApiClient(String serverId) {
        return connectionManager.getApiClient(serverId);
    }

    /**
     * Searches the last used server across video and music types in one request. When no client
     * exists or its access token is empty, the error goes to the callback and no request is made.
     */
    public void searchForItems(String queryString, final Response<ApiClient.GetItemsResponse> response) {
        ApiClient apiClient = connectionManager.getLastUsedApiClient();
        if (apiClient == null || TextUtils.isEmpty(apiClient.getAccessToken())) {
            response.onError(new IllegalStateException("Current user is not signed in."));
        } else {
            getItemsFromSearchWithType(apiClient, queryString, "Audio,Video,Movie,Series,BoxSet,MusicAlbum,MusicArtist", response);
        }
    }

    /**
     * Joins the four separate searches run by getAllSearchResults. Each private update method
     * appends its batch and increments responseCount, and the call that brings the count to
     * totalCount (4) fires onAllUpdated with all four accumulated lists. An instance serves a
     * single search: the counter and lists are never reset, so onAllUpdated only sees complete
     * results after exactly one response of each kind.
     */
    public abstract static class SearchResultCallback {
        /**
         * Counts delivered batches, whether filled or empty; it is compared with totalCount after
         * every append.
         */
        int responseCount = 0;
        private final int totalCount = 4;
        private final List<BaseItemDto> songs = new ArrayList<>();
        private final List<BaseItemDto> artists = new ArrayList<>();
        private final List<BaseItemDto> albums = new ArrayList<>();
        private final List<BaseItemDto> playlists = new ArrayList<>();

        /**
         * Private, yet reachable from the enclosing MediaSource because Java grants nested-class
         * access; the anonymous Responses in getAllSearchResults call these methods.
         */
        private void onSongsUpdated(List<BaseItemDto> newSongs) {
            songs.addAll(newSongs);
            if (++responseCount >= totalCount) {
                onAllUpdated(songs, artists, albums, playlists);
            }
        }

        private void onArtistUpdated(List<BaseItemDto> newArtists) {
            artists.addAll(newArtists);
            if (++responseCount >= totalCount) {
                onAllUpdated(songs, artists, albums, playlists);
            }
        }

        private void onAlbumsUpdated(List<BaseItemDto> newAlbums) {
            albums.addAll(newAlbums);
            if (++responseCount >= totalCount) {
                onAllUpdated(songs, artists, albums, playlists);
            }
        }

        private void onPlaylistsUpdated(List<BaseItemDto> newPlaylists) {
            playlists.addAll(newPlaylists);
            if (++responseCount >= totalCount) {
                onAllUpdated(songs, artists, albums, playlists);
            }
        }

        abstract void onAllUpdated(List<BaseItemDto> songs, List<BaseItemDto> artists, List<BaseItemDto> albums, List<BaseItemDto> playlists);

        /**
         * Called only by getAllSearchResults, when it rejects the call before starting any
         * request; failed individual searches do not reach it.
         */
        abstract void onError(Exception e);
    }

    /**
     * Starts song, artist, album and playlist searches in parallel and returns false once they are
     * queued. It returns true when it has already reported an error through results (null client
     * or empty token), so callers can tell that no aggregate result will follow. Each per-type
     * query falls back to listQueryString, which itself falls back to queryString. For example,
     * query "" with queryString "abc" and artistQuery "xyz" searches artists for "xyz" and the
     * other three types for "abc".
     */
    public boolean getAllSearchResults(ApiClient apiClient, String queryString, String query, String artistQuery, String albumQuery, String genreQuery, String playlistQuery, final SearchResultCallback results) {
        if (apiClient == null) {
            results.onError(new IllegalArgumentException("ApiClient cannot be null"));
            return true;
        } else if (TextUtils.isEmpty(apiClient.getAccessToken())) {
            results.onError(new IllegalStateException("User is not signed in"));
            return true;
        } else {
            String listQueryString = TextUtils.isEmpty(query) ? queryString : query;
            getAudioItemsFromSearch(apiClient, listQueryString, new Response<ApiClient.GetItemsResponse>() {
                @Override
                public void onResponse(ApiClient.GetItemsResponse response) {
                    results.onSongsUpdated(response.Items);
                }

                @Override
                public void onError(Exception exception) {
                    // A failed search still counts as one of the four responses, with an empty
                    // batch, so onAllUpdated still fires when one type errors.
                    results.onSongsUpdated(Collections.emptyList());
                }
            });
            getArtistFromSearch(apiClient, TextUtils.isEmpty(artistQuery) ? listQueryString : artistQuery, new Response<ApiClient.GetItemsResponse>() {
                @Override
                public void onResponse(ApiClient.GetItemsResponse response) {
                    results.onArtistUpdated(response.Items);
                }

                @Override
                public void onError(Exception exception) {
                    results.onArtistUpdated(Collections.emptyList());
                }
            });
            getAlbumFromSearch(apiClient, TextUtils.isEmpty(albumQuery) ? listQueryString : albumQuery, new Response<ApiClient.GetItemsResponse>() {
                @Override
                public void onResponse(ApiClient.GetItemsResponse response) {
                    results.onAlbumsUpdated(response.Items);
                }

                @Override
                public void onError(Exception exception) {
                    results.onAlbumsUpdated(Collections.emptyList());
                }
            });
            getPlaylistFromSearch(apiClient, TextUtils.isEmpty(playlistQuery) ? listQueryString : playlistQuery, new Response<ApiClient.GetItemsResponse>() {
                @Override
                public void onResponse(ApiClient.GetItemsResponse response) {
                    results.onPlaylistsUpdated(response.Items);
                }

                @Override
                public void onError(Exception exception) {
                    results.onPlaylistsUpdated(Collections.emptyList());
                }
            });
            return false;
        }
    }

    public void getAudioItemsFromSearch(ApiClient apiClient, String query, final Response<ApiClient.GetItemsResponse> response) {
        getItemsFromSearchWithType(apiClient, query, "Audio", response);
    }

    public void getPlaylistFromSearch(ApiClient apiClient, String query, final Response<ApiClient.GetItemsResponse> response) {
        getItemsFromSearchWithType(apiClient, query, "Playlist", response);
    }

    /**
     * Asks the artist endpoint for at most one match ("Limit" 1) with no media items included. The
     * artist slot of a combined search therefore holds zero or one entry.
     */
    public void getArtistFromSearch(final ApiClient apiClient, String query, final Response<ApiClient.GetItemsResponse> response) {
        HashMap<String, String> params = new HashMap<>();
        params.put("searchTerm", query);
        params.put("IncludeMedia", "false");
        params.put("IncludeArtists", "true");
        params.put("Recursive", "true");
        params.put("EnableTotalRecordCount", "false");
        params.put("Limit", "1");
        apiClient.getArtistItems(params, response);
    }

    public void getAlbumFromSearch(final ApiClient apiClient, String query, final Response<ApiClient.GetItemsResponse> response) {
        getItemsFromSearchWithType(apiClient, query, "MusicAlbum", response);
    }

    /**
     * Requests up to 50 items of the given comma-separated type list in random order from the
     * signed-in user's library.
     */
    public void getRandomItemsWithType(final ApiClient apiClient, String type, final Response<ApiClient.GetItemsResponse> response) {
        HashMap<String, String> params = new HashMap<>();
        params.put("IncludeItemTypes", type);
        params.put("IncludeMedia", "true");
        params.put("IncludeArtists", "false");
        params.put("Recursive", "true");
        params.put("EnableTotalRecordCount", "false");
        params.put("Limit", "50");
        params.put("SortBy", "Random");
        apiClient.getItems(apiClient.getUserId(), params, response);
    }

    /**
     * Shared search used by searchForItems and the typed search helpers. Results are capped at 16,
     * include ProductionYear and Overview, and skip the total record count.
     */
    private void getItemsFromSearchWithType(ApiClient apiClient, String query, String type, final Response<ApiClient.GetItemsResponse> response) {
        HashMap<String, String> params = new HashMap<>();
        params.put("searchTerm", query);
        params.put("IncludeItemTypes", type);
        params.put("IncludeMedia", "true");
        params.put("IncludeArtists", "false");
        params.put("Fields", "ProductionYear,Overview");
        params.put("Recursive", "true");
        params.put("EnableTotalRecordCount", "false");
        params.put("Limit", "16");
        apiClient.getItems(apiClient.getUserId(), params, response);
    }

    /**
     * Pairs a browsable MediaItem with the user-view DTO it was built from, so callers keep the
     * server data alongside the display entry.
     */
    public static class UserViewMediaItemWrapper {
        private final MediaBrowserCompat.MediaItem mediaItem;
        private final BaseItemDto userView;

        public UserViewMediaItemWrapper(MediaDescriptionCompat description, int flags, BaseItemDto userView) {
            this.mediaItem = new MediaBrowserCompat.MediaItem(description, flags);
            this.userView = userView;
        }

        public MediaBrowserCompat.MediaItem getMediaItem() {
            return mediaItem;
        }

        public BaseItemDto getUserView() {
            return userView;
        }
    }

    /**
     * Lists the user's top-level views and keeps only those whose collection type is allowed. Each
     * kept view becomes a browsable entry whose id says how it is browsed later. Errors are logged
     * and forwarded unchanged.
     */
    public void getUserViews(final ApiClient apiClient,
                             final Response<List<UserViewMediaItemWrapper>> response) {
        apiClient.getUserViews(null, null, new Response<ApiClient.GetItemsResponse>() {
            @Override
            public void onResponse(ApiClient.GetItemsResponse result) {
                logger.Info("MediaSource.getUserViews ApiClient returned %d user views.", result.Items.size());
                List<UserViewMediaItemWrapper> items = new ArrayList<>();
                for (BaseItemDto item : result.Items) {
                    String itemCollectionType = item.getCollectionType();
                    // A null collection type is skipped before lowercasing, which also prevents a
                    // NullPointerException; "Music" passes because it is compared as "music".
                    if (itemCollectionType == null || !allowedCollectionTypes.contains(itemCollectionType.toLowerCase())) {
                        continue;
                    }
                    Bundle extras = new Bundle();
                    // Builds ids such as "srv1/__PLAYLIST__/v9" for the playlists view and
                    // "srv1/__USER_VIEW__/v9" for the others; only the latter get the list-item
                    // browsable hint.
                    String metaId = apiClient.getServerId() + "/";
                    if ("playlists".equalsIgnoreCase(itemCollectionType)) {
                        // Playlists get no content style hint
                        metaId = metaId + MediaSource.PLAYLIST_ROOT + "/";
                    } else {
                        // Show the children of other views as list items
                        metaId = metaId + MediaSource.USER_VIEW + "/";
                        extras.putInt(MediaSource.CONTENT_STYLE_BROWSABLE_HINT, MediaSource.CONTENT_STYLE_LIST_ITEM_HINT_VALUE);
                    }
                    metaId = metaId + item.getId();
                    MediaMetadataCompat userViewMetadata = convertToMetadata(apiClient, metaId, item);
                    UserViewMediaItemWrapper userViewWrapper = new UserViewMediaItemWrapper(
                            descriptionFromMetadata(userViewMetadata, extras),
                            MediaBrowserCompat.MediaItem.FLAG_BROWSABLE,
                            item);
                    items.add(userViewWrapper);
                }
                logger.Info("MediaSource.getUserViews Found %d valid user views.", items.size());
                response.onResponse(items);
            }

            @Override
            public void onError(Exception exception) {
                logger.ErrorException("MediaSource.getUserViews Error getting user views.", exception);
                response.onError(exception);
            }
        });
    }

    /**
     * Fetches one page of a parent's children, and rootId selects how parentId is applied. Under
     * artists it filters albums by album artist, under genres or tags it filters by that id, under
     * albums or songs it scopes a sorted type query, and otherwise it is a plain ParentId. The
     * result goes through handlePagedResponse, which adds play and paging entries.
     */
    public void getItemsForParent(final ApiClient apiClient, final String mediaId, final String parentId, final String rootId, final int page, final Response<List<MediaBrowserCompat.MediaItem>> response) {
        HashMap<String, String> params = new HashMap<>();
        if (ARTIST_ROOT.equals(rootId)) {
            params.put("AlbumArtistIds", parentId);
            params.put("IncludeItemTypes", "MusicAlbum");
            params.put("Recursive", "true");
        } else if (ALBUMS_ROOT.equals(rootId)) {
            params.put("IncludeItemTypes", "MusicAlbum");
            params.put("Recursive", "true");
            params.put("SortBy", "SortName");
            params.put("ParentId", parentId);
        } else if (GENRES_ROOT.equals(rootId)) {
            params.put("GenreIds", parentId);
            params.put("IncludeItemTypes", "MusicAlbum");
            params.put("Recursive", "true");
            params.put("SortBy", "SortName");
        } else if (SONGS_ROOT.equals(rootId)) {
            params.put("IncludeItemTypes", "Audio");
            params.put("Recursive", "true");
            params.put("SortBy", "SortName");
            params.put("ParentId", parentId);
        } else if (TAGS_ROOT.equals(rootId)) {
            params.put("TagIds", parentId);
            params.put("Recursive", "true");
            params.put("SortBy", "SortName");
        } else {
            params.put("ParentId", parentId);
        }
        // Every root gets a sort order except the playlist root, which sends no SortBy at all.
        if (params.get("SortBy") == null) {
            if (!PLAYLIST_ROOT.equals(rootId)) {
                params.put("SortBy", "ParentIndexNumber,IndexNumber,SortName");
            }
        }
        // Leave out non-music item types
        params.put("ExcludeItemTypes", "Movie,Series,Season,Episode,Trailer,Video,Game,Photo,PhotoAlbum,LiveTvProgram,LiveTvChannel,Channel");
        // Page 1 yields StartIndex 500 and Limit 500, i.e. records 500 to 999.
        params.put("StartIndex", String.valueOf(page * PAGE_SIZE));
        params.put("Limit", String.valueOf(PAGE_SIZE));
        apiClient.getItems(apiClient.getUserId(), params, new Response<ApiClient.GetItemsResponse>() {
            @Override
            public void onResponse(ApiClient.GetItemsResponse result) {
                handlePagedResponse(apiClient, result, mediaId, rootId, parentId, page, response);
            }

            @Override
            public void onError(Exception exception) {
                logger.ErrorException("MediaSource.getItemsForParent Error getting items.", exception);
                response.onError(exception);
            }
        });
    }

    /**
     * Pages through album artists beneath parentId. Only onResponse is overridden, so failures are
     * handled by the Response built around the caller's response.
     */
    public void getAlbumArtists(final ApiClient apiClient, final String mediaId, final String parentId, final String rootId, final int page, final Response<List<MediaBrowserCompat.MediaItem>> response) {
        HashMap<String, String> params = new HashMap<>();
        params.put("SortBy", "SortName");
        params.put("Recursive", "true");
        params.put("ArtistType", "AlbumArtist");
        params.put("ParentId", parentId);
        params.put("StartIndex", String.valueOf(page * PAGE_SIZE));
        params.put("Limit", String.valueOf(PAGE_SIZE));
        apiClient.getAlbumArtistItems(params, new Response<ApiClient.GetItemsResponse>(response) {
            @Override
            public void onResponse(ApiClient.GetItemsResponse result) {
                handlePagedResponse(apiClient, result, mediaId, rootId, parentId, page, response);
            }
        });
    }

    /**
     * Both "Artist" and "AlbumArtist" person types are requested, so the page lists any artist
     * credited in the library.
     */
    public void getArtists(final ApiClient apiClient, String mediaId, String parentId, String rootId, int page, Response<List<MediaBrowserCompat.MediaItem>> response) {
        getArtists(apiClient, mediaId, parentId, rootId, page, "Artist,AlbumArtist", response);
    }

    public void getComposers(final ApiClient apiClient, String mediaId, String parentId, String rootId, int page, Response<List<MediaBrowserCompat.MediaItem>> response) {
        getArtists(apiClient, mediaId, parentId, rootId, page, "Composer", response);
    }

    /**
     * Common paged artist query behind getArtists and getComposers; personType is sent as
     * ArtistType.
     */
    private void getArtists(final ApiClient apiClient, final String mediaId, final String parentId, final String rootId, final int page, String personType, final Response<List<MediaBrowserCompat.MediaItem>> response) {
        HashMap<String, String> params = new HashMap<>();
        params.put("SortBy", "SortName");
        params.put("Recursive", "true");
        params.put("ArtistType", personType);
        params.put("ParentId", parentId);
        params.put("StartIndex", String.valueOf(page * PAGE_SIZE));
        params.put("Limit", String.valueOf(PAGE_SIZE));
        apiClient.getArtistItems(params, new Response<ApiClient.GetItemsResponse>(response) {
            @Override
            public void onResponse(ApiClient.GetItemsResponse result) {
                handlePagedResponse(apiClient, result, mediaId, rootId, parentId, page, response);
            }
        });
    }

    /**
     * Pages through Tag items below parentId. Tag results are made browsable by
     * handlePagedResponse, and getMediaIdForChildItem gives them the __TAGS__ segment.
     */
    public void getTags(final ApiClient apiClient, String mediaId, String parentId, String rootId, int page, Response<List<MediaBrowserCompat.MediaItem>> response) {
        HashMap<String, String> params = new HashMap<>();
        params.put("IncludeItemTypes", "Tag");
        params.put("Recursive", "true");
        params.put("SortBy", "SortName");
        params.put("ParentId", parentId);
        params.put("StartIndex", String.valueOf(page * PAGE_SIZE));
        params.put("Limit", String.valueOf(PAGE_SIZE));
        apiClient.getItems(apiClient.getUserId(), params, new Response<ApiClient.GetItemsResponse>(response) {
            @Override
            public void onResponse(ApiClient.GetItemsResponse result) {
                handlePagedResponse(apiClient, result, mediaId, rootId, parentId, page, response);
            }
        });
    }

    /**
     * Converts one page of results into the list returned to the browser. The list is ordered Play
     * All and Shuffle (when added), a top next-page entry, the item entries, and a bottom
     * next-page entry. Both next-page entries share the same id, and only the top one carries the
     * single-item list hint.
     */
    private void handlePagedResponse(final ApiClient apiClient, ApiClient.GetItemsResponse result, final String mediaId, String rootId, final String parentId, final int page, final Response<List<MediaBrowserCompat.MediaItem>> response) {
        List<BaseItemDto> items = result.Items;
        List<MediaBrowserCompat.MediaItem> parsedItems = new ArrayList<>();
        // The number of pages after the first. With 1200 records this gives 2, pages 0 and 1 get a
        // next-page item, and page 0 titles it "Next Page (2/3)"; 1000 records give 1.
        int totalPages = (result.TotalRecordCount - 1) / PAGE_SIZE;
        // Becomes true once any child is playable; it controls whether the Play All and Shuffle
        // entries are added.
        boolean isPlayable = false;
        for (BaseItemDto item : items) {
            String parsedMediaId = getMediaIdForChildItem(item, parentId, rootId);
            int flags;
            // Videos, folders, artists and tags are browsable, and everything else counts as a
            // playable track.
            if ("video".equalsIgnoreCase(item.getMediaType()) || item.getIsFolderItem() || item.getIsArtist() || "Tag".equalsIgnoreCase(item.getType())) {
                flags = MediaBrowserCompat.MediaItem.FLAG_BROWSABLE;
            } else {
                isPlayable = true;
                flags = MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;
            }
            MediaMetadataCompat md = convertToMetadata(apiClient, parsedMediaId, item);
            MediaDescriptionCompat descriptionCompat = descriptionFromMetadata(md, getPlaybackInfoExtras(item));
            MediaBrowserCompat.MediaItem mi = new MediaBrowserCompat.MediaItem(descriptionCompat, flags);
            parsedItems.add(mi);
        }
        logger.Info("MediaSource.getItemsForParent Found %d items for parentId: %s. Displaying %d", result.Items.size(), parentId, parsedItems.size());
        List<MediaBrowserCompat.MediaItem> playAllItems = new ArrayList<>();
        // The play entries are added unless the page has at least one playable item and no more
        // than two items in total. For example, a page of two songs gets none, while an album page
        // of three songs gets both.
        if (!isPlayable || parsedItems.size() > 2) {
            // Add play items
            MediaDescriptionCompat.Builder playableBuilder = new MediaDescriptionCompat.Builder()
                    .setMediaId(apiClient.getServerId() + "/" + parentId)
                    .setTitle("Play All")
                    .setIconUri(Uri.parse(RESOURCE_ROOT_URI + context.getResources().getResourceEntryName(R.drawable.ic_play_arrow_white_24dp)));
            MediaBrowserCompat.MediaItem playableItem = new MediaBrowserCompat.MediaItem(playableBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
            playAllItems.add(playableItem);
            MediaDescriptionCompat.Builder shuffleBuilder = new MediaDescriptionCompat.Builder()
                    .setMediaId(apiClient.getServerId() + "/" + SHUFFLE + "/" + parentId)
                    .setTitle("Shuffle")
                    .setIconUri(Uri.parse(RESOURCE_ROOT_URI + context.getResources().getResourceEntryName(R.drawable.ic_shuffle_white_24dp)));
            MediaBrowserCompat.MediaItem shuffleItem = new MediaBrowserCompat.MediaItem(shuffleBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
            playAllItems.add(shuffleItem);
        }
        // With TotalRecordCount 0, (0 - 1) / 500 truncates toward zero to 0, so an empty result
        // shows no next-page entry.
        if (page < totalPages) {
            int queryIndex = mediaId.indexOf(MediaSource.pageQuery);
            String baseId;
            // The test is > 0 rather than >= 0, so a suffix at index 0 is not cut off; the base id
            // is everything before the existing "?page=".
            if (queryIndex > 0) {
                baseId = mediaId.substring(0, queryIndex);
            } else {
                baseId = mediaId;
            }
            // For mediaId "srv/__ALBUMS__/abc?page=1" on page 1, this gives
            // "srv/__ALBUMS__/abc?page=2".
            String nextPageId = baseId + pageQuery + (page + 1);
            // Add next page button
            Bundle nextPageExtras = new Bundle();
            nextPageExtras.putInt(CONTENT_STYLE_SINGLE_ITEM, CONTENT_STYLE_LIST_ITEM_HINT_VALUE);
            MediaDescriptionCompat next1 = new MediaDescriptionCompat.Builder()
                    .setMediaId(nextPageId)
                    .setTitle(String.format("Next Page (%d/%d)", page + 2, totalPages + 1))
                    .setIconUri(Uri.parse(RESOURCE_ROOT_URI + context.getResources().getResourceEntryName(R.drawable.baseline_arrow_forward_24)))
                    .setExtras(nextPageExtras)
                    .build();
            playAllItems.add(new MediaBrowserCompat.MediaItem(next1, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            // add next page in list
            Bundle nextPageExtras2 = new Bundle();
            MediaDescriptionCompat next2 = new MediaDescriptionCompat.Builder()
                    .setMediaId(nextPageId)
                    .setTitle(String.format("Next Page (%d/%d)", page + 2, totalPages + 1))
                    .setIconUri(Uri.parse(RESOURCE_ROOT_URI + context.getResources().getResourceEntryName(R.drawable.baseline_arrow_forward_24)))
                    .setExtras(nextPageExtras2)
                    .build();
            parsedItems.add(new MediaBrowserCompat.MediaItem(next2, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
        // The play and top next-page entries come first, ahead of the items and the bottom
        // next-page entry.
        playAllItems.addAll(parsedItems);
        response.onResponse(playAllItems);
    }


    /**
     * Lists music-album genres under the view whose id is passed as mediaId. All results arrive in
     * one unpaged list and are converted through convertToMediaItem, which marks genres browsable
     * under __GENRES__.
     */
    public void getGenres(final ApiClient apiClient, String mediaId, String rootId, int page, final Response<List<MediaBrowserCompat.MediaItem>> response) {
        HashMap<String, String> params = new HashMap<>();
        params.put("SortBy", "SortName");
        params.put("IncludeItemTypes", "MusicAlbum");
        params.put("Recursive", "true");
        params.put("ParentId", mediaId);
        apiClient.getGenres(params, new Response<ApiClient.GetItemsResponse>() {
            @Override
            public void onResponse(ApiClient.GetItemsResponse result) {
                List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
                for (BaseItemDto item : result.Items) {
                    items.add(convertToMediaItem(apiClient, item));
                }
                response.onResponse(items);
            }

            @Override
            public void onError(Exception exception) {
                logger.ErrorException("MediaSource.getGenres Error getting items.", exception);
                response.onError(exception);
            }
        });
    }

    /**
     * Fetches up to 25 latest audio tracks and albums. A null or empty array produces an empty
     * list rather than an error.
     */
    void getLatestMusic(final ApiClient apiClient, final Response<List<MediaBrowserCompat.MediaItem>> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Limit", "25");
        params.put("IncludeItemTypes", "Audio,MusicAlbum");
        apiClient.getLatestItems(null, params, new Response<BaseItemDto[]>() {
            @Override
            public void onError(Exception exception) {
                logger.ErrorException("MediaSource.getLatestMusic Error getting items.", exception);
                callback.onError(exception);
            }

            @Override
            public void onResponse(BaseItemDto[] result) {
                List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
                if (result == null || result.length == 0) {
                    callback.onResponse(items);
                    return;
                }
                for (BaseItemDto item : result) {
                    items.add(convertToMediaItem(apiClient, item));
                }
                callback.onResponse(items);
            }
        });
    }

    /**
     * Recently played tracks, newest first; getMusic adds the "Audio" type and a limit of 24
     * because neither is set here.
     */
    void getRecentlyPlayedMusic(ApiClient apiClient, Response<List<MediaBrowserCompat.MediaItem>> response) {
        HashMap<String, String> params = new HashMap<>();
        params.put("SortBy", "DatePlayed");
        params.put("SortOrder", "Descending");
        params.put("Filters", "IsPlayed");
        params.put("Recursive", "true");

        getMusic(apiClient, null, params, response);
    }

    /**
     * Most played tracks by play count; getMusic supplies the same "Audio" and 24 defaults as for
     * recent music.
     */
    void getFrequentlyPlayedMusic(ApiClient apiClient, Response<List<MediaBrowserCompat.MediaItem>> response) {
        HashMap<String, String> params = new HashMap<>();
        params.put("SortBy", "PlayCount");
        params.put("SortOrder", "Descending");
        params.put("Filters", "IsPlayed");
        params.put("Recursive", "true");

        getMusic(apiClient, null, params, response);
    }

    /**
     * Up to 12 partly played audio items from the resume endpoint, each converted with
     * convertToMediaItem.
     */
    void getContinueListening(final ApiClient apiClient, final Response<List<MediaBrowserCompat.MediaItem>> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Limit", "12");
        params.put("Fields", "BasicSyncInfo,CanDelete,PrimaryImageAspectRatio,ProductionYear");
        params.put("Recursive", "true");
        params.put("MediaTypes", "Audio");

        apiClient.getResumeItems(params, new Response<ApiClient.GetItemsResponse>() {
            @Override
            public void onResponse(ApiClient.GetItemsResponse result) {
                List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
                for (BaseItemDto item : result.Items) {
                    items.add(convertToMediaItem(apiClient, item));
                }
                callback.onResponse(items);
            }

            @Override
            public void onError(Exception exception) {
                logger.ErrorException("MediaSource.getContinueListening Error getting items.", exception);
                callback.onError(exception);
            }
        });
    }

    /**
     * Favorites of the given type in random order; a null type becomes "Audio" in getMusic.
     */
    void getFavoriteMusic(ApiClient apiClient, String type, Response<List<MediaBrowserCompat.MediaItem>> response) {
        HashMap<String, String> params = new HashMap<>();
        params.put("SortBy", "Random");
        params.put("Filters", "IsFavorite");
        params.put("Recursive", "true");
        params.put("IncludeItemTypes", type);

        getMusic(apiClient, null, params, response);
    }

    /**
     * All favorite artists sorted by name, with no limit sent. They become browsable entries under
     * __ARTISTS__.
     */
    void getFavoriteArtists(final ApiClient apiClient, final Response<List<MediaBrowserCompat.MediaItem>> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("SortBy", "SortName");
        params.put("SortOrder", "Ascending");
        params.put("Filters", "IsFavorite");
        params.put("Recursive", "true");
        apiClient.getArtistItems(params, new Response<ApiClient.GetItemsResponse>() {
            @Override
            public void onResponse(ApiClient.GetItemsResponse result) {
                List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
                for (BaseItemDto item : result.Items) {
                    items.add(convertToMediaItem(apiClient, item));
                }
                callback.onResponse(items);
            }

            @Override
            public void onError(Exception exception) {
                logger.ErrorException("MediaSource.getFavoriteArtists Error getting items.", exception);
                callback.onError(exception);
            }
        });
    }

    /**
     * Up to 50 playlists by name; getMusic keeps this Limit because it only fills a missing one,
     * and scopes the query to musicViewId when it is non-empty.
     */
    void getPlaylists(ApiClient apiClient, String musicViewId, final Response<List<MediaBrowserCompat.MediaItem>> response) {
        HashMap<String, String> params = new HashMap<>();
        params.put("SortBy", "SortName");
        params.put("SortOrder", "Ascending");
        params.put("Recursive", "true");
        params.put("IncludeItemTypes", "Playlist");
        params.put("Limit", "50");

        getMusic(apiClient, musicViewId, params, response);
    }

    /**
     * Generic item query behind the recent, frequent, favorite and playlist lists. It writes its
     * defaults into the caller's map: Limit 24 and IncludeItemTypes "Audio" only when those keys
     * are absent, and ParentId only for a non-empty musicViewId.
     */
    private void getMusic(final ApiClient apiClient, String musicViewId, HashMap<String, String> params, final Response<List<MediaBrowserCompat.MediaItem>> callback) {
        if (params == null) {
            params = new HashMap<>();
        }
        if (params.get("Limit") == null) {
            params.put("Limit", "24");
        }
        if (!TextUtils.isEmpty(musicViewId)) {
            params.put("ParentId", musicViewId);
        }
        if (params.get("IncludeItemTypes") == null) {
            params.put("IncludeItemTypes", "Audio");
        }

        apiClient.getItems(apiClient.getUserId(), params, new Response<ApiClient.GetItemsResponse>() {
            @Override
            public void onResponse(ApiClient.GetItemsResponse result) {
                List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
                for (BaseItemDto item : result.Items) {
                    items.add(convertToMediaItem(apiClient, item));
                }
                callback.onResponse(items);
            }

            @Override
            public void onError(Exception exception) {
                logger.ErrorException("MediaSource.getMusic Error getting items.", exception);
                callback.onError(exception);
            }
        });
    }

    /**
     * Builds a MediaItem whose flags and id prefix come from the item kind. Folders, artists and
     * genres are browsable and everything else playable. Artist is checked before playlist and
     * genre, so an item flagged as several kinds takes the first matching prefix. For example, a
     * genre item g1 becomes browsable "srv/__GENRES__/g1", and a plain track t1 becomes playable
     * "srv/t1".
     */
    private static MediaBrowserCompat.MediaItem convertToMediaItem(ApiClient apiClient, BaseItemDto item) {
        int flags = MediaBrowserCompat.MediaItem.FLAG_BROWSABLE;
        if (!item.getIsFolderItem() && !item.getIsArtist() && !item.getIsMusicGenre()) {
            // Only playable if not a folder, an artist or a genre
            flags = MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;
        }
        String metaId = apiClient.getServerId() + "/";
        if (item.getIsArtist()) {
            metaId = metaId + ARTIST_ROOT + "/";
        } else if (item.getIsPlaylist()) {
            metaId = metaId + PLAYLIST_ROOT + "/";
        } else if (item.getIsMusicGenre()) {
            metaId = metaId + GENRES_ROOT + "/";
        }
        MediaDescriptionCompat description = descriptionFromMetadata(convertToMetadata(apiClient, metaId + item.getId(), item), getPlaybackInfoExtras(item));

        return new MediaBrowserCompat.MediaItem(description, flags);
    }

    /**
     * The metadata uses the given media id and the image URL from the static fallback chain, which
     * may be null.
     */
    private static MediaMetadataCompat convertToMetadata(ApiClient apiClient, String mediaId, BaseItemDto libraryItem) {
        return QueueManager.buildMetadata(libraryItem, mediaId, null, getImageUrl(apiClient, libraryItem));
    }

    /**
     * Returns null when the item has no user data or played percentage, so descriptionFromMetadata
     * then keeps the original description. The percentage is scaled to 0..1 and clamped, then
     * mapped to a status. Values strictly between 0.05 and 0.95 give 1, zero gives 0, and anything
     * else gives 2. For example, 50 gives 1, 0 gives 0, and both 3 and 120 give 2 (120 clamps to
     * 1.0).
     */
    private static Bundle getPlaybackInfoExtras(BaseItemDto baseItem) {
        Bundle extras;
        UserItemDataDto userData = baseItem.getUserData();
        if (userData != null && userData.getPlayedPercentage() != null) {
            extras = new Bundle();
            double completion = userData.getPlayedPercentage().doubleValue() / 100D;
            completion = Math.min(Math.max(completion, 0), 1);
            extras.putDouble("androidx.media.MediaItem.Extras.COMPLETION_PERCENTAGE", completion);
            if (completion > 0.05D && completion < 0.95D) {
                extras.putInt("android.media.extra.PLAYBACK_STATUS", 1);
            } else if (DoubleMath.fuzzyEquals(completion, 0, .000001D)) {
                extras.putInt("android.media.extra.PLAYBACK_STATUS", 0);
            } else {
                extras.putInt("android.media.extra.PLAYBACK_STATUS", 2);
            }
        } else {
            extras = null;
        }
        return extras;
    }

    /**
     * Builds the id of a child in a paged listing from the item's own server id. Children of a
     * playlist carry the playlist id, as in "srv/__PLAYLIST__/p1/t5", so playback can start within
     * that playlist. Artists found under the artist, album-artist or composer roots get
     * __ARTISTS__, tags get __TAGS__, and anything else is "srv/itemId".
     */
    private static String getMediaIdForChildItem(BaseItemDto item, String rootParentId, String rootId) {
        if ("video".equalsIgnoreCase(item.getMediaType())) {
            return MediaSource.EMPTY_PATH;
        }
        String metaId = item.getServerId() + "/";
        if (PLAYLIST_ROOT.equals(rootId)) {
            metaId = metaId + PLAYLIST_ROOT + "/" + rootParentId + "/";
        } else if (item.getIsArtist()
                && (MediaSource.ARTIST_ROOT.equals(rootId) || MediaSource.ALBUM_ARTIST_ROOT.equals(rootId) || MediaSource.COMPOSERS_ROOT.equals(rootId))) {
            metaId = metaId + ARTIST_ROOT + "/";
        } else if ("Tag".equalsIgnoreCase(item.getType())) {
            metaId = metaId + TAGS_ROOT + "/";
        }
        return metaId + item.getId();
    }

    /**
     * A description cannot be altered in place, so a new one is built with the same id, texts,
     * icons and media URI but the given extras. With null extras the original description is
     * returned, with whatever extras it already had.
     */
    public static MediaDescriptionCompat descriptionFromMetadata(MediaMetadataCompat md, Bundle extras) {
        if (extras == null) {
            return md.getDescription();
        }
        MediaDescriptionCompat inDescription = md.getDescription();
        MediaDescriptionCompat.Builder outDescription = new MediaDescriptionCompat.Builder();
        outDescription.setMediaId(inDescription.getMediaId());
        outDescription.setTitle(inDescription.getTitle());
        outDescription.setSubtitle(inDescription.getSubtitle());
        outDescription.setDescription(inDescription.getDescription());
        outDescription.setIconBitmap(inDescription.getIconBitmap());
        outDescription.setIconUri(inDescription.getIconUri());
        outDescription.setMediaUri(inDescription.getMediaUri());
        outDescription.setExtras(extras);
        return outDescription.build();
    }

    /**
     * Converts items in list order, prefixing artists with __ARTISTS__ and playlists (by type or
     * collection type) with __PLAYLIST__; for example, a playlist p2 becomes
     * "srv/__PLAYLIST__/p2".
     */
    public static List<MediaMetadataCompat> convertToMetadataList(ApiClient apiClient, List<BaseItemDto> libraryItems) {
        List<MediaMetadataCompat> metadataList = new ArrayList<>();
        for (BaseItemDto libraryItem : libraryItems) {
            String metaId = apiClient.getServerId() + "/";
            if ("MusicArtist".equalsIgnoreCase(libraryItem.getType())) {
                metaId = metaId + MediaSource.ARTIST_ROOT + "/";
            }
            if ("playlists".equalsIgnoreCase(libraryItem.getCollectionType()) || "playlist".equalsIgnoreCase(libraryItem.getType())) {
                metaId = metaId + PLAYLIST_ROOT + "/";
            }
            MediaMetadataCompat metadata = convertToMetadata(apiClient, metaId + libraryItem.getId(), libraryItem);
            metadataList.add(metadata);
        }
        return metadataList;
    }

    /**
     * Looks up the client from the item's own server id. It returns an empty string when that
     * server has no client or no token, while the static overload returns null when the item has
     * no usable image.
     */
    public String getImageUrl(BaseItemDto libraryItem) {
        ApiClient apiClient = connectionManager.getApiClient(libraryItem.getServerId());
        if (apiClient == null || TextUtils.isEmpty(apiClient.getAccessToken())) {
            return "";
        }
        return getImageUrl(apiClient, libraryItem);
    }

    /**
     * Tries the item's own images only when it has an id, in the order display primary, logo, art,
     * banner, thumb. It then tries the series primary image and finally the album primary image,
     * and returns null if none applies. For example, a track with no images but an album id and
     * album tag gets the album cover.
     */
    public static String getImageUrl(ApiClient apiClient, BaseItemDto libraryItem) {
        if (libraryItem.getId() != null) {
            if (libraryItem.getHasDisplayPrimaryImage()) {
                return getImageUrl(apiClient, libraryItem.getDisplayPrimaryImageItemId(), libraryItem.getDisplayPrimaryImageTag(), ImageType.Primary);
            } else if (libraryItem.getHasLogo()) {
                return getImageUrl(apiClient, libraryItem.getId(), libraryItem.getImageTags().get(ImageType.Logo), ImageType.Logo);
            } else if (libraryItem.getHasArtImage()) {
                return getImageUrl(apiClient, libraryItem.getId(), libraryItem.getImageTags().get(ImageType.Art), ImageType.Art);
            } else if (libraryItem.getHasBanner()) {
                return getImageUrl(apiClient, libraryItem.getId(), libraryItem.getImageTags().get(ImageType.Banner), ImageType.Banner);
            } else if (libraryItem.getHasThumb()) {
                return getImageUrl(apiClient, libraryItem.getId(), libraryItem.getImageTags().get(ImageType.Thumb), ImageType.Thumb);
            }
        }
        if (libraryItem.getSeriesId() != null && libraryItem.getSeriesPrimaryImageTag() != null) {
            return getImageUrl(apiClient, libraryItem.getSeriesId(), libraryItem.getSeriesPrimaryImageTag(), ImageType.Primary);
        } else if (libraryItem.getAlbumId() != null && libraryItem.getAlbumPrimaryImageTag() != null) {
            return getImageUrl(apiClient, libraryItem.getAlbumId(), libraryItem.getAlbumPrimaryImageTag(), ImageType.Primary);
        }

        return null;
    }

    /**
     * Thumb-only chain: the item's own thumb, then the parent's thumb, then the series thumb, else
     * null.
     */
    public static String getThumbUrl(ApiClient apiClient, BaseItemDto libraryItem) {
        if (libraryItem.getId() != null && libraryItem.getHasThumb()) {
            return getImageUrl(apiClient, libraryItem.getId(), libraryItem.getImageTags().get(ImageType.Thumb), ImageType.Thumb);
        } else if (libraryItem.getParentThumbItemId() != null && libraryItem.getParentThumbImageTag() != null) {
            return getImageUrl(apiClient, libraryItem.getParentThumbItemId(), libraryItem.getParentThumbImageTag(), ImageType.Thumb);
        } else if (libraryItem.getSeriesId() != null && libraryItem.getSeriesThumbImageTag() != null) {
            return getImageUrl(apiClient, libraryItem.getSeriesId(), libraryItem.getSeriesThumbImageTag(), ImageType.Thumb);
        }

        return null;
    }

    /**
     * Width is capped at 400 for all image types except Backdrop, which gets null so no cap is
     * set. The access token goes out as the api_key query parameter on the returned URL.
     */
    public static String getImageUrl(ApiClient apiClient, String id, String tag, ImageType type) {
        Integer maxWidth = 400;
        if (type == ImageType.Backdrop) {
            maxWidth = null;
        }

        ImageOptions options = new ImageOptions();
        options.setTag(tag);
        options.setImageType(type);
        options.setMaxWidth(maxWidth);
        HashMap<String, String> queryParams = new HashMap<>();
        queryParams.put("api_key", apiClient.getAccessToken());

        return apiClient.getScaledImageUrl(id, options, queryParams);
    }
}
