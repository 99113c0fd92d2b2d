/*
 * Exposes the local item database to the WebView script. JSON strings from the script are
 * deserialized with the injected serializer, passed to an ExoAwareLocalDatabase built in the
 * constructor, and results are serialized back to JSON. Most calls return their result directly.
 * getLibraryItems instead delivers it by running a callback script through ISendJavaScript. Write
 * methods log and swallow errors instead of throwing back to the script.
 */
package com.zendenex.app.sync.data;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.zendenex.app.model.logging.ILogger;
import com.zendenex.app.model.serialization.IJsonSerializer;
import com.zendenex.app.sync.data.database.AndroidLocalDatabase;
import com.zendenex.app.sync.data.database.ExoAwareLocalDatabase;
import com.zendenex.app.sync.data.database.LocalItem;
import com.zendenex.app.sync.data.database.OfflineAction;
import com.zendenex.app.webviews.ISendJavaScript;

import java.util.ArrayList;
import java.util.List;

public class AndroidLocalDatabaseBridge {

    private final ISendJavaScript javascriptObj;
    private final IJsonSerializer jsonSerializer;
    private final Context context;
    private final ILogger logger;


    private final AndroidLocalDatabase localDatabase;

    public AndroidLocalDatabaseBridge(Context context,
                                      ILogger logger,
                                      IJsonSerializer jsonSerializer,
                                      ISendJavaScript JavascriptObj) {
        this.context = context;
        this.logger = logger;
        this.jsonSerializer = jsonSerializer;
        this.javascriptObj = JavascriptObj;
        this.localDatabase = new ExoAwareLocalDatabase(context, logger);
    }

    /**
     * Malformed JSON or a database failure is only logged; the script receives no signal either
     * way.
     */
    @JavascriptInterface
    public void addUserAction(String action) {
        logger.Info("AndroidLocalDatabaseBridge: addUserAction");
        try {
            OfflineAction offlineAction = jsonSerializer.DeserializeFromString(action, OfflineAction.class);
            localDatabase.insertOfflineAction(offlineAction);
        } catch (Exception e) {
            logger.ErrorException("AndroidLocalDatabaseBridge: addUserAction failed", e);
        }
    }

    @JavascriptInterface
    public String getLibraryItemTypes(String serverId) {
        List<String> uniqueTypes = localDatabase.getLibraryItemTypes(serverId);
        return jsonSerializer.SerializeToString(uniqueTypes);
    }

    /**
     * typesJson is a JSON array of type names, e.g. ["Movie","Episode"], filtered within one
     * server.
     */
    @JavascriptInterface
    public String getLibraryItemsByType(String serverId, String typesJson) {
        String[] types = jsonSerializer.DeserializeFromString(typesJson, String[].class);

        List<LocalItem> items = localDatabase.getLocalItemsByType(serverId, types);

        return jsonSerializer.SerializeToString(items);
    }

    /**
     * Returns null when the server has no row with that id.
     */
    @JavascriptInterface
    public String getLibraryItem(String serverId, String id) {
        LocalItem item = localDatabase.getLocalItem(serverId, id);
        if (item != null) {
            return jsonSerializer.SerializeToString(item);
        }
        return null;
    }

    @JavascriptInterface
    public String getAllLibraryItems(String serverId) {
        List<LocalItem> items = localDatabase.getAllLocalItems(serverId);
        return jsonSerializer.SerializeToString(items);
    }

    @JavascriptInterface
    public String getLibraryItemsByIds(String serverId, String idsJson) {
        String[] ids = jsonSerializer.DeserializeFromString(idsJson, String[].class);
        List<LocalItem> foundItems = localDatabase.getLocalItemsByIds(serverId, ids);
        return jsonSerializer.SerializeToString(foundItems);
    }

    /**
     * Returns only id and path pairs for the requested ids, a lighter result than
     * getLibraryItemsByIds.
     */
    @JavascriptInterface
    public String getLibraryItemPathsByIds(String serverId, String idsJson) {
        String[] ids = jsonSerializer.DeserializeFromString(idsJson, String[].class);
        List<LocalItem.ItemIdPathPair> foundItems = localDatabase.getLocalItemIdAndPaths(serverId, ids);
        return jsonSerializer.SerializeToString(foundItems);
    }

    /**
     * The row to update is identified by the deserialized JSON; failures are logged and swallowed.
     */
    @JavascriptInterface
    public void updateLibraryItem(String serverId, String itemId, String localItemJson) {
        try {
            LocalItem item = jsonSerializer.DeserializeFromString(localItemJson, LocalItem.class);
            localDatabase.updateLocalItem(item);
        } catch (Exception e) {
            logger.ErrorException("AndroidLocalDatabaseBridge: updateLibraryItem failed", e);
        }
    }

    /**
     * Deletes the item together with the ids getChildItemIds returns for it. For each row that
     * still exists, its local files are removed before the database row. Ids with no row are
     * skipped.
     */
    @JavascriptInterface
    public void deleteLibraryItem(String serverId, String id) {
        logger.Info("AndroidLocalDatabaseBridge: Deleting item with id %s", id);

        LocalAssetHelper localAssetHelper = new LocalAssetHelper(context);
        List<String> recursiveItems = new ArrayList<>();
        recursiveItems.add(id);
        recursiveItems.addAll(localDatabase.getChildItemIds(serverId, id));

        for (String recursiveItemId : recursiveItems) {
            LocalItem localItem = localDatabase.getLocalItem(serverId, recursiveItemId);
            if (localItem != null) {
                localAssetHelper.removeLocalFiles(localItem);
                localDatabase.deleteLocalItem(serverId, recursiveItemId);
            }
        }
    }

    /**
     * The result is not returned but passed to window.getLibraryItemsCallback. On any error
     * responseJson stays empty, so the callback runs with no argument. The guard skips the call
     * when the page defines no callback.
     */
    @JavascriptInterface
    public void getLibraryItems(String serverId, String optionsJson) {
        String responseJson = "";

        try {
            AndroidLocalDatabase.Options options = (AndroidLocalDatabase.Options) jsonSerializer.DeserializeFromString(optionsJson, AndroidLocalDatabase.Options.class);
            AndroidLocalDatabase.GetLibraryItemsResponse response = this.localDatabase.getLocalItemsByQuery(serverId, options);
            responseJson = jsonSerializer.SerializeToString(response);
        } catch (Exception e) {
            logger.ErrorException("Error in getLibraryItems", e);
        }
        String javascript = String.format("if(window.getLibraryItemsCallback){window.getLibraryItemsCallback(%s);}", responseJson);
        javascriptObj.sendJavaScript(javascript);
    }
}
