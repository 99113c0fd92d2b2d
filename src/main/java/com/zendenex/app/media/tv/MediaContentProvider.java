/*
 * Answers the system's search-suggestion queries from the app's media server. A query URI matching
 * this authority gives its search text in the first selection argument. That text starts an
 * asynchronous search through MediaSource, and the calling thread blocks until a callback signals
 * or ten seconds pass. The callbacks and the waiting thread share a lock and a one-element
 * answered flag. Results come back as a MatrixCursor with the suggestion columns. onCreate must
 * run first, since it creates the logger, media source and resolver that query uses.
 */
package com.zendenex.app.media.tv;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.zendenex.app.apiinteraction.ApiClient;
import com.zendenex.app.apiinteraction.Response;
import com.zendenex.app.logging.AppLogger;
import com.zendenex.app.media.MediaSource;
import com.zendenex.app.model.dto.BaseItemDto;
import com.zendenex.app.model.logging.ILogger;

public class MediaContentProvider extends ContentProvider {
    private static final String CONTENT_AUTHORITY = "com.zendenex.app.media";
    /**
     * The order here must match the order of values in the addRow call in getSuggestions.
     */
    private static final String[] CURSOR_COLUMNS = new String[] {
            SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, //ID
            SearchManager.SUGGEST_COLUMN_TEXT_1, // Title
            SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR, // Year
            SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE, // Image
            SearchManager.SUGGEST_COLUMN_DURATION, // Duration in ms
            SearchManager.SUGGEST_COLUMN_TEXT_2 // Overview or year
    };
    /**
     * The single match code returned for both suggestion URI patterns.
     */
    private static final int SEARCH_SUGGEST = 3;
    private static final UriMatcher sUriMatcher = buildUriMatcher();
    private MediaSource mediaSource;
    private ContentResolver contentResolver;
    private ILogger logger;
    /**
     * Monitor shared by the thread blocked in getSuggestions and the search callbacks that wake
     * it.
     */
    private final Object lock = new Object();

    @Override
    public boolean onCreate() {
        Context context = getContext();
        logger = AppLogger.getLogger(context);
        mediaSource = new MediaSource(context, logger);
        contentResolver = context.getContentResolver();
        return true;
    }

    static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Matches both the bare suggestion path and the path with one trailing segment. Any other
        // URI gives NO_MATCH, so query throws UnsupportedOperationException and getType throws
        // IllegalArgumentException.
        matcher.addURI(CONTENT_AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        matcher.addURI(CONTENT_AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
        return matcher;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (sUriMatcher.match(uri)) {
            case SEARCH_SUGGEST: {
                // Null or empty selection arguments are logged and answered with a null cursor.
                if (selectionArgs != null && selectionArgs.length > 0){
                    String query = selectionArgs[0];
                    // Ignore "dummy" queries
                    if ("dummy".equalsIgnoreCase(query))
                        return null;
                    logger.Info("TV search suggest: " + query  + " URI: " + uri);

                    // The InterruptedException can only come from the wait inside getSuggestions.
                    try {
                        return getSuggestions(uri, query);
                    } catch (InterruptedException e) {
                        logger.ErrorException("Timed out waiting for search results", e);
                        return null;
                    }
                }
                else {
                    logger.Error("TV search empty selectionArgs for URI: " +uri+". Aborting...");
                    return null;
                }
            }
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    private Cursor getSuggestions(final Uri uri, String query) throws InterruptedException {
        // The same cursor is filled by the callback and returned to the caller.
        final MatrixCursor cursor = new MatrixCursor(CURSOR_COLUMNS);
        // A one-element array, because a local variable changed inside the anonymous callback must
        // be effectively final.
        final boolean[] answered = {false};
        // Sets the URI that observers of this cursor are notified on.
        cursor.setNotificationUri(contentResolver, uri);
        // Results arrive asynchronously; wait for them (up to 10 seconds) before returning
        mediaSource.searchForItems(query, new Response<ApiClient.GetItemsResponse>() {
            @Override
            public void onResponse(ApiClient.GetItemsResponse response) {
                // Each row's ID is server id, a slash, then item id, for example "s1/42". The
                // duration is ticks divided by 10000, so 36,000,000,000 ticks gives 3,600,000 ms,
                // and null ticks give 0. Text 2 falls back to the production year when there is no
                // overview.
                for( BaseItemDto item : response.Items) {
                    cursor.addRow(new Object[]{
                                    item.getServerId() + "/" + item.getId(),
                                    item.getName(),
                                    item.getProductionYear(),
                                    mediaSource.getImageUrl(item),
                                    item.getRunTimeTicks() != null ? item.getRunTimeTicks() / 10000 : 0L,
                                    item.getOverview() != null ? item.getOverview() : item.getProductionYear()
                            }
                    );
                    cursor.requery();
                }
                // The flag is set under the lock, so the waiter either sees it before waiting or
                // is already waiting when notifyAll arrives.
                synchronized (lock) {
                    answered[0] = true;
                    lock.notifyAll();
                }
            }
            @Override
            public void onError(final Exception ex) {
                // An error also wakes the waiter, which then returns the cursor with whatever rows
                // it holds.
                logger.ErrorException("Failed to fetch search results", ex);
                synchronized (lock) {
                    answered[0] = true;
                    lock.notifyAll();
                }
            }
        });

        synchronized (lock) {
            // An answer that came first is not waited for. Otherwise wait returns on notify, on
            // timeout or spuriously. In every case the cursor is returned as it stands.
            if (!answered[0]) {
                // Waits for at most 10000 ms.
                lock.wait(10000);
            }
        }
        // Returned even after a timeout, so a callback arriving later adds rows to this same
        // cursor object.
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Only the suggestion URI has a type.
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case SEARCH_SUGGEST:
                return SearchManager.SUGGEST_MIME_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
