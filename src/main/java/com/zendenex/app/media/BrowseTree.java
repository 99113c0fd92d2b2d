/*
 * Builds and caches the media-browser hierarchy as a map from slash-separated media ids to lists
 * of MediaItems. getChildren rebuilds the fixed root lists whenever a root id is asked for,
 * answers from the map at once when it can, and otherwise sends the id through getItems. getItems
 * splits the id into server, section and parent parts and forwards the request to a MediaSource
 * query; the result is stored back under the requested id. Fetching a server's user views also
 * fills in each view's subsection list. A local broadcast receiver refreshes the cached favorite
 * songs, and release must be called to unregister it.
 */
package com.zendenex.app.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zendenex.app.R;
import com.zendenex.app.apiinteraction.ApiClient;
import com.zendenex.app.apiinteraction.Response;
import com.zendenex.app.model.dto.BaseItemDto;
import com.zendenex.app.model.logging.ILogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class BrowseTree {

    private final Context context;
    private final ILogger logger;
    private final MediaSource mediaSource;
    /**
     * Keys are media ids exactly as requested, including any "?page=" suffix, and values are child
     * lists. buildRoot, populateLibrarySubSection, updateFavoriteSongs and the getChildren
     * callback write to it. Entries are only ever overwritten, never removed.
     */
    private final HashMap<String, List<MediaBrowserCompat.MediaItem>> browseTree;
    /**
     * Registered in the constructor with a filter for this single action, so the check only
     * confirms the action before refreshing favorite songs.
     */
    private final BroadcastReceiver favoritesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.zendenex.app.ACTION_FAVORITES_CHANGED".equals(intent.getAction())) {
                updateFavoriteSongs();
            }
        }

    };

    /**
     * The map starts empty. The root lists appear only after the first getChildren call with a
     * root id, which runs buildRoot.
     */
    public BrowseTree(Context context, ILogger logger, MediaSource mediaSource) {
        this.context = context;
        this.logger = logger;
        this.mediaSource = mediaSource;
        //Build the initial browseTree
        browseTree = new HashMap<>();

        //Listen for when the user makes changes to their favorites set.
        LocalBroadcastManager.getInstance(context).registerReceiver(favoritesReceiver, new IntentFilter("com.zendenex.app.ACTION_FAVORITES_CHANGED"));
    }

    /**
     * Undoes the registration made in the constructor. Until this runs, LocalBroadcastManager
     * keeps a reference to this instance through the receiver.
     */
    public void release() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(favoritesReceiver);
    }

    /**
     * These four ids are the ones buildRoot fills locally, so their children never come from the
     * media source.
     */
    private boolean isRootId(String id) {
        return ("__ROOT__".equals(id) ||
                "__MEDIA_ID_LIBRARY__".equals(id) ||
                "__MEDIA_ID_SUGGESTIONS__".equals(id) ||
                "__FAVORITE__".equals(id));
    }

    /**
     * Matches ids with exactly three slash-separated parts that contain the marker, such as
     * s1/__USER_VIEW__/v9 (three parts). Four-part ids under such a view are routed to
     * getLibrarySubSection by getItems instead.
     */
    private boolean isUserView(String id) {
        return (id.contains("__USER_VIEW__") && id.split("/").length == 3);
    }

    /**
     * Answers the caller at most once. On a cache hit it answers immediately. On a miss it answers
     * with the fetched list, which is then cached under parentMediaId.
     */
    public void getChildren(String parentMediaId, Response<List<MediaBrowserCompat.MediaItem>> outerResponse) {
        //Rebuild the root lists whenever a root id is requested
        if (isRootId(parentMediaId)) {
            // Runs on every root request so that the server list and the server-prefixed
            // suggestion ids follow the current last used client. Because buildRoot writes all
            // four root entries, a root id always hits the cache below and never reaches getItems.
            buildRoot();
        }

        //Check if children of parentMediaId is in cache
        List<MediaBrowserCompat.MediaItem> items = browseTree.get(parentMediaId);

        // Root and user-view lists are treated as final once cached. For any other id the cached
        // list is returned but the source is still queried, so the next request sees fresh data.
        if (items != null) {
            //Return immediately
            outerResponse.onResponse(items);

            //Don't call into source once we've loaded the root or a user view
            if (isRootId(parentMediaId) || isUserView(parentMediaId))
                return;
        }

        //Else, call to source later and store the result
        final boolean cached = items != null;
        // When the cache already answered, the fetched list only replaces the stored entry and is
        // not sent to the caller a second time.
        getItems(parentMediaId, new Response<List<MediaBrowserCompat.MediaItem>>(outerResponse) {
            @Override
            public void onResponse(List<MediaBrowserCompat.MediaItem> response) {
                if (!cached)
                    outerResponse.onResponse(response);

                browseTree.put(parentMediaId, response);
            }
        });
    }

    /**
     * Dispatches on the shape of the id. For example, "s1" lists user views, "s1/__LATEST__" lists
     * the latest music, "s1/__USER_VIEW__/v9/__ALBUMS__?page=2" goes to getLibrarySubSection, and
     * "s1/abc?page=3" asks for the children of abc on page 3.
     */
    private void getItems(String mediaId, Response<List<MediaBrowserCompat.MediaItem>> response) {
        // The placeholder id is answered with an empty list without any server call, and the match
        // ignores case.
        if ("@empty@".equalsIgnoreCase(mediaId)) {
            response.onResponse(new ArrayList<>());
            return;
        }

        String[] ids = mediaId.split("/");

        // String.split drops trailing empty strings, so this case happens only for ids made up
        // solely of slashes, such as "/". An empty id gives one empty part instead.
        if (ids.length == 0) {
            logger.Error("MediaSource.getItems Invalid mediaId");
            response.onResponse(new ArrayList<>());
            return;
        }

        // The playlist root carries no server part, so getPlaylists uses the last used client
        // instead of resolving a server id.
        if (ids.length == 1 && "__MEDIA_ID_PLAYLIST__".equalsIgnoreCase(ids[0])) {
            getPlaylists(response);
            return;
        }

        // Every other id is expected to start with a server id. If no client exists for it, every
        // branch below is skipped and the caller gets an empty list.
        String serverId = ids[0];

        ApiClient apiClient = mediaSource.getApiClient(serverId);

        if (apiClient == null) {
            logger.Error("MediaSource.getItems Failed to get ApiClient for serverId: %s", serverId);
            response.onResponse(new ArrayList<>());
            return;
        }

        if (ids.length == 1) {
            //Get items for specific server
            getUserViews(apiClient, response);
            return;
        }

        // For a two-part id, parentId and rootId are the same segment. For longer ids, rootId is
        // the second segment and parentId is the last.
        String parentId = ids[ids.length - 1];

        String rootId = ids[1];

        // Two-part ids that match none of these markers fall through to the generic parent lookup
        // at the end. Favorite albums and favorite songs share getFavorites and differ only in the
        // item type filter.
        if (ids.length == 2) {
            //serverId/X
            if ("__LATEST__".equalsIgnoreCase(rootId)) {
                getLatest(serverId, response);
                return;
            }
            if ("__RECENT__".equalsIgnoreCase(rootId)) {
                getRecent(serverId, response);
                return;
            }
            if ("__FREQUENT__".equalsIgnoreCase(rootId)) {
                getFrequent(serverId, response);
                return;
            }
            if ("__CONTINUE__".equalsIgnoreCase(rootId)) {
                getContinueListening(serverId, response);
                return;
            }
            if ("__FAVORITE_ALBUMS__".equalsIgnoreCase(rootId)) {
                String includeItemTypes = "MusicAlbum";
                getFavorites(serverId, includeItemTypes, response);
                return;
            }
            if ("__FAVORITE_ARTISTS__".equalsIgnoreCase(rootId)) {
                getFavoriteArtists(serverId, response);
                return;
            }
            if ("__FAVORITE_SONGS__".equalsIgnoreCase(rootId)) {
                String includeItemTypes = "Audio";
                getFavorites(serverId, includeItemTypes, response);
                return;
            }
        }

        // Unlike the markers above, this match is case-sensitive, and it needs exactly four parts.
        if ("__USER_VIEW__".equals(rootId) && ids.length == 4) {
            //serverId/__USER_VIEW__/X/X
            String userViewId = ids[2];
            getLibrarySubSection(apiClient, mediaId, userViewId, parentId, response);
            return;
        }

        //Extract parent id and pagination
        int index = 0, page = 0;
        // Splits off a "?page=N" suffix. For "abc?page=3", index is 3 and the length of 10 exceeds
        // 9, so "3" is parsed. "abc?page=" leaves page at 0. "abc?page=x" logs the error and falls
        // back to 0.
        index = parentId.indexOf("?page=");
        if (index != -1) {
            if (parentId.length() > index + 6) {
                try {
                    page = Integer.parseInt(parentId.substring(index + 6));
                } catch (NumberFormatException e) {
                    logger.ErrorException(String.format("Unable to parse page number for parentId: %s", parentId), e);
                    page = 0;
                }
            }

            // The suffix is stripped whether or not a number followed it. The source therefore
            // gets the bare parent id, while mediaId keeps the suffix unchanged.
            parentId = parentId.substring(0, index);
        }

        //Get items found under the parent
        mediaSource.getItemsForParent(apiClient, mediaId, parentId, rootId, page, response);
    }

    /**
     * Refreshes only the last used server's favorite-songs entry, under the same id that buildRoot
     * gives the Favorite Songs item, so the next browse of it returns the new list. Does nothing
     * when there is no last used client.
     */
    private void updateFavoriteSongs() {
        ApiClient client = mediaSource.getLastUsedClient();

        if (client == null)
            return;

        final String serverId = client.getServerId();

        String includeItemTypes = "Audio";
        getFavorites(serverId, includeItemTypes, new Response<List<MediaBrowserCompat.MediaItem>>() {
            @Override
            public void onResponse(List<MediaBrowserCompat.MediaItem> response) {
                //Cache the favorite songs
                if (response != null) {
                    browseTree.put(serverId + "/__FAVORITE_SONGS__", response);
                }
            }
        });
    }

    /**
     * Returns one item per user view. For each view whose collection type is not playlists, it
     * stores that view's subsection list twice: first right away from the view dto, then again
     * from the full item once client.getItem answers, and the second write replaces the first.
     */
    private void getUserViews(ApiClient client, Response<List<MediaBrowserCompat.MediaItem>> response) {
        mediaSource.getUserViews(client, new Response<List<MediaSource.UserViewMediaItemWrapper>>(response) {
            @Override
            public void onResponse(List<MediaSource.UserViewMediaItemWrapper> userViews) {
                List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();

                for (final MediaSource.UserViewMediaItemWrapper view : userViews) {
                    items.add(view.getMediaItem());

                    //Add library subsection
                    if (!"playlists".equalsIgnoreCase(view.getUserView().getCollectionType())) {
                        client.getItem(client.getUserId(), view.getUserView().getId(), new Response<BaseItemDto>() {
                            @Override
                            public void onResponse(BaseItemDto item) {
                                populateLibrarySubSection(view.getMediaItem().getMediaId(), item);
                            }
                        });

                        populateLibrarySubSection(view.getMediaItem().getMediaId(), view.getUserView());
                    }
                }

                // The caller is answered after the loop and does not wait for the getItem
                // callbacks. Until those callbacks run, the subsection lists come from the view
                // dtos.
                response.onResponse(items);
            }
        });
    }

    /**
     * Used when a view dto reports no subviews. "tags" is not in this list, so the Tags entry
     * appears only when the server names it.
     */
    private String[] getDefaultSubviews() {
        return new String[]{
                "albums",
                "albumartists",
                "artists",
                "playlists",
                "songs",
                "genres",
                "folders"};
    }

    /**
     * Stores the subsection list for one view under userViewId, in the order Albums, Album
     * Artists, Artists, Composers, Playlists, Genres, Songs, Tags, Folders. Album Artists,
     * Composers and Songs depend only on the collection type not being audiobooks, not on the
     * subviews list. A null collection type counts as non-audiobook, because
     * equalsIgnoreCase(null) is false.
     */
    private void populateLibrarySubSection(String userViewId, BaseItemDto userView) {

        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();

        String collectionType = userView.getCollectionType();
        String[] subViews = userView.getSubviews() == null ? getDefaultSubviews() : userView.getSubviews();

        List<String> subViewList = Arrays.asList(subViews);

        // One bundle is shared by every entry. It shows browsable children as a grid and playable
        // children as a list.
        Bundle bundle = new Bundle();
        bundle.putInt(
                "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT",
                MediaSource.CONTENT_STYLE_GRID_ITEM_HINT_VALUE);
        bundle.putInt(
                "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT",
                MediaSource.CONTENT_STYLE_LIST_ITEM_HINT_VALUE);

        // For audiobook libraries the same entry ids are kept and only the titles change, to Books
        // here and Authors for artists.
        if (subViewList.contains("albums")) {
            items.add(new MediaBrowserCompat.MediaItem(
                    new MediaDescriptionCompat.Builder()
                            .setMediaId(String.format("%s/%s", userViewId, "__ALBUMS__"))
                            .setTitle("audiobooks".equalsIgnoreCase(collectionType) ? "Books" : "Albums")
                            .setExtras(bundle)
                            .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)
            );
        }

        if (!"audiobooks".equalsIgnoreCase(collectionType)) {
            items.add(new MediaBrowserCompat.MediaItem(
                    new MediaDescriptionCompat.Builder()
                            .setMediaId(String.format("%s/%s", userViewId, "__ALBUM_ARTIST__"))
                            .setTitle("Album Artists")
                            .setExtras(bundle)
                            .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)
            );
        }

        if (subViewList.contains("artists")) {
            items.add(new MediaBrowserCompat.MediaItem(
                    new MediaDescriptionCompat.Builder()
                            .setMediaId(String.format("%s/%s", userViewId, "__ARTISTS__"))
                            .setTitle("audiobooks".equalsIgnoreCase(collectionType) ? "Authors" : "Artists")
                            .setExtras(bundle)
                            .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)
            );
        }

        if (!"audiobooks".equalsIgnoreCase(collectionType)) {
            items.add(new MediaBrowserCompat.MediaItem(
                    new MediaDescriptionCompat.Builder()
                            .setMediaId(String.format("%s/%s", userViewId, "__COMPOSERS__"))
                            .setTitle("Composers")
                            .setExtras(bundle)
                            .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)
            );
        }

        if (subViewList.contains("playlists")) {
            items.add(new MediaBrowserCompat.MediaItem(
                    new MediaDescriptionCompat.Builder()
                            .setMediaId(String.format("%s/%s", userViewId, "__PLAYLIST__"))
                            .setTitle("Playlists")
                            .setExtras(bundle)
                            .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)
            );
        }

        if (subViewList.contains("genres")) {
            items.add(new MediaBrowserCompat.MediaItem(
                    new MediaDescriptionCompat.Builder()
                            .setMediaId(String.format("%s/%s", userViewId, "__GENRES__"))
                            .setTitle("Genres")
                            .setExtras(bundle)
                            .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)
            );
        }

        if (!"audiobooks".equalsIgnoreCase(collectionType)) {
            items.add(new MediaBrowserCompat.MediaItem(
                    new MediaDescriptionCompat.Builder()
                            .setMediaId(String.format("%s/%s", userViewId, "__SONGS__"))
                            .setTitle("Songs")
                            .setExtras(bundle)
                            .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)
            );
        }

        if (subViewList.contains("tags")) {
            items.add(new MediaBrowserCompat.MediaItem(
                    new MediaDescriptionCompat.Builder()
                            .setMediaId(String.format("%s/%s", userViewId, "__TAGS__"))
                            .setTitle("Tags")
                            .setExtras(bundle)
                            .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)
            );
        }

        // Always added. Its id is serverId/viewItemId instead of a child of userViewId, so
        // getItems treats it as a two-part id and sends it to the generic parent lookup for the
        // view item.
        items.add(new MediaBrowserCompat.MediaItem(
                new MediaDescriptionCompat.Builder()
                        .setMediaId(String.format("%s/%s", userView.getServerId(), userView.getId()))
                        .setTitle("Folders")
                        .setExtras(bundle)
                        .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)
        );

        browseTree.put(userViewId, items);
    }

    /**
     * Looks first in the cached children of the server id, which getChildren stores when a
     * server's user views are fetched, for an item titled "music" in any case. If several match,
     * the last one wins and the last path segment is used. Otherwise it asks the server and
     * returns the first view whose collection type is music, or "" when none matches.
     */
    private void getMusicViewId(ApiClient client, Response<String> response) {
        String viewId = null;
        List<MediaBrowserCompat.MediaItem> items = browseTree.get(client.getServerId());

        if (items != null) {
            for (MediaBrowserCompat.MediaItem item : items) {
                if (item.getDescription().getTitle() == null)
                    continue;

                if (item.getDescription().getTitle().toString().equalsIgnoreCase("music")) {
                    //Extract user view id
                    String[] ids = item.getMediaId().split("/");
                    viewId = ids[ids.length - 1];
                }
            }
        }

        if (viewId != null) {
            response.onResponse(viewId);
        } else {
            // Server errors reach the caller through onError; the "" result means the list came
            // back without a music view.
            client.getUserViews(null, null, new Response<ApiClient.GetItemsResponse>() {
                @Override
                public void onResponse(ApiClient.GetItemsResponse result) {
                    for (BaseItemDto item : result.Items) {
                        if ("music".equalsIgnoreCase(item.getCollectionType())) {
                            response.onResponse(item.getId());
                            return;
                        }
                    }
                    response.onResponse("");
                }

                @Override
                public void onError(Exception exception) {
                    response.onError(exception);
                }
            });
        }
    }

    /**
     * root is the last id segment, and it may carry the same "?page=N" suffix that getItems
     * parses. For example, "__SONGS__?page=1" sends page 1 to getItemsForParent. Playlists ignore
     * the page, and genres do not receive parentMediaId.
     */
    private void getLibrarySubSection(ApiClient client, String parentMediaId, String userViewId, String root, Response<List<MediaBrowserCompat.MediaItem>> response) {

        int index = 0, page = 0;

        index = root.indexOf("?page=");
        if (index != -1) {
            if (root.length() > index + 6) {
                try {
                    page = Integer.parseInt(root.substring(index + 6));
                } catch (NumberFormatException e) {
                    logger.ErrorException(String.format("Unable to parse page number for root: %s", root), e);
                    page = 0;
                }
            }

            root = root.substring(0, index);
        }

        if ("__ALBUMS__".equals(root)) {
            mediaSource.getItemsForParent(client, parentMediaId, userViewId, "__ALBUMS__", page, response);
        } else if ("__ALBUM_ARTIST__".equals(root)) {
            mediaSource.getAlbumArtists(client, parentMediaId, userViewId, "__ALBUM_ARTIST__", page, response);
        } else if ("__ARTISTS__".equals(root)) {
            mediaSource.getArtists(client, parentMediaId, userViewId, "__ARTISTS__", page, response);
        } else if ("__COMPOSERS__".equals(root)) {
            mediaSource.getComposers(client, parentMediaId, userViewId, "__COMPOSERS__", page, response);
        } else if ("__PLAYLIST__".equals(root)) {
            getPlaylists(client, userViewId, response);
        } else if ("__GENRES__".equals(root)) {
            mediaSource.getGenres(client, userViewId, "__GENRES__", page, response);
        } else if ("__SONGS__".equals(root)) {
            mediaSource.getItemsForParent(client, parentMediaId, userViewId, "__SONGS__", page, response);
        } else if ("__TAGS__".equals(root)) {
            mediaSource.getTags(client, parentMediaId, userViewId, "__TAGS__", page, response);
        } else {
            logger.Error("[BrowseTree] getLibrarySubSection: Unknown root '%s'", root);
            response.onResponse(new ArrayList<>());
        }
    }

    /**
     * This and the following fetch helpers each resolve the client again from the server id. When
     * none exists they answer with an empty list instead of calling MediaSource.
     */
    private void getLatest(String serverId, Response<List<MediaBrowserCompat.MediaItem>> response) {
        ApiClient client = mediaSource.getApiClient(serverId);
        if (client == null) {
            response.onResponse(new ArrayList<>());
            return;
        }
        mediaSource.getLatestMusic(client, response);
    }

    private void getRecent(String serverId, Response<List<MediaBrowserCompat.MediaItem>> response) {
        ApiClient client = mediaSource.getApiClient(serverId);
        if (client == null) {
            response.onResponse(new ArrayList<>());
            return;
        }
        mediaSource.getRecentlyPlayedMusic(client, response);
    }

    private void getFrequent(String serverId, Response<List<MediaBrowserCompat.MediaItem>> response) {
        ApiClient client = mediaSource.getApiClient(serverId);
        if (client == null) {
            response.onResponse(new ArrayList<>());
            return;
        }
        mediaSource.getFrequentlyPlayedMusic(client, response);
    }

    private void getContinueListening(String serverId, Response<List<MediaBrowserCompat.MediaItem>> response) {
        ApiClient client = mediaSource.getApiClient(serverId);
        if (client == null) {
            response.onResponse(new ArrayList<>());
            return;
        }
        mediaSource.getContinueListening(client, response);
    }

    /**
     * includeItemTypes selects what is fetched. getItems passes "MusicAlbum" for favorite albums
     * and "Audio" for favorite songs, and updateFavoriteSongs also passes "Audio".
     */
    private void getFavorites(String serverId, String includeItemTypes, Response<List<MediaBrowserCompat.MediaItem>> response) {
        ApiClient client = mediaSource.getApiClient(serverId);
        if (client == null) {
            response.onResponse(new ArrayList<>());
            return;
        }
        mediaSource.getFavoriteMusic(client, includeItemTypes, response);
    }

    private void getFavoriteArtists(String serverId, Response<List<MediaBrowserCompat.MediaItem>> response) {
        ApiClient client = mediaSource.getApiClient(serverId);
        if (client == null) {
            response.onResponse(new ArrayList<>());
            return;
        }
        mediaSource.getFavoriteArtists(client, response);
    }

    /**
     * Serves the top-level playlist entry, which has no server in its id. It uses the last used
     * client, passes no view id, and answers empty when there is no client.
     */
    private void getPlaylists(Response<List<MediaBrowserCompat.MediaItem>> response) {

        ApiClient client = mediaSource.getLastUsedClient();

        if (client == null) {
            response.onResponse(new ArrayList<>());
            return;
        }

        getPlaylists(client, null, response);
    }

    private void getPlaylists(ApiClient client, String userViewId, Response<List<MediaBrowserCompat.MediaItem>> response) {
        mediaSource.getPlaylists(client, userViewId, response);
    }

    /**
     * Returns null until a root-id getChildren call has run buildRoot.
     */
    public List<MediaBrowserCompat.MediaItem> getRoot() {
        return browseTree.get("__ROOT__");
    }

    /**
     * Rewrites the root list and the Library, Suggestions and Favorites lists in one pass. The
     * root list ends up as Suggestions, Library, Playlists, and only Playlists has no style
     * extras.
     */
    private void buildRoot() {

        List<MediaBrowserCompat.MediaItem> rootList = new ArrayList<>();

        Bundle bundle = new Bundle();
        bundle.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", MediaSource.CONTENT_STYLE_LIST_ITEM_HINT_VALUE);

        rootList.add(
                new MediaBrowserCompat.MediaItem(
                        new MediaDescriptionCompat.Builder()
                                .setMediaId("__MEDIA_ID_SUGGESTIONS__")
                                .setTitle("Suggestions")
                                .setIconUri(Uri.parse("android.resource://com.zendenex.app/drawable/" +
                                        context.getResources().getResourceEntryName(R.drawable.ic_headphones_white_24dp)))
                                .setExtras(bundle)
                                .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
                ));


        rootList.add(
                new MediaBrowserCompat.MediaItem(
                        new MediaDescriptionCompat.Builder()
                                .setMediaId("__MEDIA_ID_LIBRARY__")
                                .setTitle("Library")
                                .setIconUri(Uri.parse("android.resource://com.zendenex.app/drawable/" +
                                        context.getResources().getResourceEntryName(R.drawable.ic_folder_white_24dp)))
                                .setExtras(bundle)
                                .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
                ));

        //Add server list
        List<MediaBrowserCompat.MediaItem> serverList = new ArrayList<>();
        // Each server becomes a browsable item whose id is the bare server id, so opening it
        // reaches the one-part branch of getItems and lists that server's user views.
        for (ApiClient client : mediaSource.getServerList()) {

            MediaDescriptionCompat mediaDescription = new MediaDescriptionCompat.Builder()
                    .setMediaId(client.getServerId())
                    .setTitle(client.getServerName())
                    .setIconUri(Uri.parse("android.resource://com.zendenex.app/drawable/" +
                            context.getResources().getResourceEntryName(R.drawable.ic_wifi_white_24dp)))
                    .build();

            MediaBrowserCompat.MediaItem mediaItem = new MediaBrowserCompat.MediaItem(mediaDescription, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
            serverList.add(mediaItem);
        }
        browseTree.put("__MEDIA_ID_LIBRARY__", serverList);

        //Add init lists for on-demand children
        String serverDir;
        ApiClient client = mediaSource.getLastUsedClient();
        // The suggestion and favorite ids are prefixed with this server id. Without a client the
        // ids start with "/", and getItems then reads an empty server id.
        serverDir = client == null ? "" : client.getServerId();

        // Both browsable and playable children of these entries are styled as grid items.
        Bundle horizontalBundle = new Bundle();
        horizontalBundle.putInt(
                "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT",
                MediaSource.CONTENT_STYLE_GRID_ITEM_HINT_VALUE);
        horizontalBundle.putInt(
                "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT",
                MediaSource.CONTENT_STYLE_GRID_ITEM_HINT_VALUE);

        List<MediaBrowserCompat.MediaItem> suggestionList = new ArrayList<>();
        suggestionList.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder().setMediaId(serverDir + "/__LATEST__").setTitle("Latest Music").setExtras(horizontalBundle).build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        suggestionList.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder().setMediaId(serverDir + "/__RECENT__").setTitle("Recently Played").setExtras(horizontalBundle).build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        // Continue Listening shows browsable children as a grid but playable children as a list,
        // unlike the other suggestions.
        Bundle continueBundle = new Bundle();
        continueBundle.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", MediaSource.CONTENT_STYLE_GRID_ITEM_HINT_VALUE);
        continueBundle.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", MediaSource.CONTENT_STYLE_LIST_ITEM_HINT_VALUE);
        suggestionList.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder().setMediaId(serverDir + "/__CONTINUE__").setTitle("Continue Listening").setExtras(continueBundle).build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        Bundle verticalBundle = new Bundle();
        verticalBundle.putInt(
                "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT",
                MediaSource.CONTENT_STYLE_LIST_ITEM_HINT_VALUE);
        //Favorites subsection
        suggestionList.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder().setMediaId("__FAVORITE__").setTitle("Favorites").setExtras(verticalBundle).build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        suggestionList.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder().setMediaId(serverDir + "/__FREQUENT__").setTitle("Frequently Played").setExtras(horizontalBundle).build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        List<MediaBrowserCompat.MediaItem> favoritesList = new ArrayList<>();
        favoritesList.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder().setMediaId(serverDir + "/__FAVORITE_ALBUMS__").setTitle("Favorite Albums").setExtras(horizontalBundle).build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        favoritesList.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder().setMediaId(serverDir + "/__FAVORITE_ARTISTS__").setTitle("Favorite Artists").setExtras(horizontalBundle).build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        favoritesList.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder().setMediaId(serverDir + "/__FAVORITE_SONGS__").setTitle("Favorite Songs").setExtras(horizontalBundle).build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));


        // The child lists are stored before the root list. Every buildRoot call replaces all four
        // entries, so favorites cached here reflect the current last used server.
        browseTree.put("__FAVORITE__", favoritesList);
        browseTree.put("__MEDIA_ID_SUGGESTIONS__", suggestionList);

        rootList.add(
                new MediaBrowserCompat.MediaItem(
                        new MediaDescriptionCompat.Builder()
                                .setMediaId("__MEDIA_ID_PLAYLIST__")
                                .setTitle("Playlists")
                                .setIconUri(Uri.parse("android.resource://com.zendenex.app/drawable/" +
                                        context.getResources().getResourceEntryName(R.drawable.ic_view_list_white_24dp)))
                                .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
                ));

        browseTree.put("__ROOT__", rootList);
    }
}
