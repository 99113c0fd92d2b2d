/*
 * Tests the app's Android TV side against a signed-in test server: search suggestions read through
 * the app's content provider, the intent a chosen suggestion opens, and OreoChannel writing
 * preview programs to the TV provider. TvProvider records what OreoChannel inserts and deletes so
 * the test can check the values and URIs it used. setUp signs in and keeps the application
 * context, and tearDown stops the server.
 */
package com.zendenex.app.media.tv;

import static com.zendenex.app.TestSupport.await;
import static com.zendenex.app.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Looper;

import com.zendenex.app.AppHost;
import com.zendenex.app.MainActivity;
import com.zendenex.app.apiinteraction.ApiClient;
import com.zendenex.app.logging.AppLogger;
import com.zendenex.app.model.dto.BaseItemDto;
import com.zendenex.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Android TV's side: the search suggestions the system asks the app for, and the preview programs
 * the app writes to the system's TV provider.
 */
@RunWith(RobolectricTestRunner.class)
public class TvTest {

    private StandInServer server;
    private ApiClient apiClient;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        apiClient = signIn(server);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void searchSuggestionsAnswerTheServersMatches() {
        // The app's suggestion authority plus the suggest query path; getType answers with the
        // suggestion MIME type.
        Uri uri = Uri.parse("content://com.zendenex.app.media/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        assertEquals(SearchManager.SUGGEST_MIME_TYPE, app.getContentResolver().getType(uri));

        List<String> rows = new ArrayList<>();
        // The search text is passed as the selection argument; each row is flattened into one line
        // of six columns joined by " | ".
        try (Cursor cursor = app.getContentResolver().query(uri, null, " ?", new String[]{"harbour"}, null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)) + " | "
                        + cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)) + " | "
                        + cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR)) + " | "
                        + cursor.getLong(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_DURATION)) + " | "
                        + cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)) + " | "
                        + cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE)));
            }
        }
        String sid = server.serverId();
        String images = server.address() + "/emby/Items/";
        assertEquals(2, rows.size());
        // Image URLs are matched by prefix because their query string varies. For the album the
        // second text line repeats the year, while for the movie it is the overview.
        assertTrue(rows.get(0), rows.get(0).startsWith(sid + "/31 | Harbour Songs | 2021 | 72000 | 2021 | " + images + "31/Images/Primary?"));
        assertTrue(rows.get(1), rows.get(1).startsWith(sid + "/50 | The Quiet Harbour | 2020 | 30000 | Boats come and go in a small harbour. | "
                + images + "50/Images/Primary?"));
        // A search with no matches gives no cursor at all, not an empty one.
        assertNull(app.getContentResolver().query(uri, null, " ?", new String[]{"dummy"}, null));

        // Choosing a suggestion opens the app with its id, and the page gets it.
        AppHost host = new AppHost(new Intent(Intent.ACTION_VIEW, Uri.parse(sid + "/31"), app, MainActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.webView().getLastEvaluatedJavascript().contains("'showitem',{detail:\"" + sid + "/31\"}"));
        host.close();
    }

    /** The platform's TV provider, as far as preview programs go. */
    public static class TvProvider extends ContentProvider {
        /**
         * Inserted values in insertion order; insert returns the preview program URI for the
         * 1-based position, so the first insert gets id 1.
         */
        final List<ContentValues> programs = new ArrayList<>();
        /**
         * URIs passed to delete, in call order; each delete reports one row removed.
         */
        final List<Uri> deleted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            programs.add(values);
            return TvContract.buildPreviewProgramUri(programs.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            deleted.add(uri);
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void channelProgramsAreAddedRemovedAndClearedInTheTvProvider() throws Exception {
        // Registered under TvContract.AUTHORITY so the app's writes reach this provider.
        TvProvider tv = Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY);
        BaseItemDto movie = await(r -> apiClient.getItem(server.userId(), "50", r));
        BaseItemDto album = await(r -> apiClient.getItem(server.userId(), "31", r));
        // Channel 7 shows up as the channel id on every program written.
        OreoChannel channel = new OreoChannel(7, "latest", true);

        // The movie is given weight 3; the album gets none.
        channel.addNewProgram(app, AppLogger.getLogger(app), movie, apiClient, 3);
        channel.addNewProgram(app, AppLogger.getLogger(app), album, apiClient, null);

        ContentValues program = tv.programs.get(0);
        assertEquals(7L, (long) program.getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID));
        assertEquals("The Quiet Harbour", program.getAsString(TvContract.PreviewPrograms.COLUMN_TITLE));
        assertEquals(TvContract.PreviewPrograms.TYPE_MOVIE, (int) program.getAsInteger(TvContract.PreviewPrograms.COLUMN_TYPE));
        assertEquals(3, (int) program.getAsInteger(TvContract.PreviewPrograms.COLUMN_WEIGHT));
        assertTrue(program.getAsString(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI).startsWith(server.address() + "/emby/Items/50/Images/Primary?"));
        // The program's intent URI opens MainActivity.
        Intent open = Intent.parseUri(program.getAsString(TvContract.PreviewPrograms.COLUMN_INTENT_URI), Intent.URI_INTENT_SCHEME);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(TvContract.PreviewPrograms.TYPE_ALBUM, (int) tv.programs.get(1).getAsInteger(TvContract.PreviewPrograms.COLUMN_TYPE));
        assertTrue(channel.containsProgram("50") && channel.containsProgram("31"));

        channel.removeProgram(app, AppLogger.getLogger(app), "50");
        // Removing item 50 deletes the URI its insert returned, id 1.
        assertEquals(TvContract.buildPreviewProgramUri(1), tv.deleted.get(0));
        assertFalse(channel.containsProgram("50"));

        channel.clearPrograms(app, AppLogger.getLogger(app));
        // Clearing deletes the one program left, the album at id 2.
        assertEquals(TvContract.buildPreviewProgramUri(2), tv.deleted.get(1));
        assertFalse(channel.containsProgram("31"));
    }
}
