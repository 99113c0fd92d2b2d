/*
 * Declares data access for LocalItem rows: lookups by server and item id, type, sync status, local
 * path or a raw query, plus insert, update and delete. Subclasses supply the abstract methods. The
 * only concrete method combines the bulk delete with getEmptyContainerItems to remove items and
 * then the containers that this leaves empty.
 */
package com.zendenex.app.sync.data.database;

import android.database.sqlite.SQLiteException;

import androidx.sqlite.db.SupportSQLiteQuery;

import com.zendenex.app.sync.data.SyncJobStatus;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

public abstract class LocalItemDao {

    public abstract List<LocalItem> getItemsByQuery(SupportSQLiteQuery query);

    public abstract int getItemCountForQuery(SupportSQLiteQuery query);

    public abstract List<LocalItem.ItemIdPathPair> getLibraryItemIdAndPath(String serverId, String[] itemIds);

    public abstract List<LocalItem> getLibraryItems(String serverId, String[] itemIds);

    public abstract LocalItem getLibraryItem(long itemId);

    public abstract boolean getLibraryItemExists(long itemId);

    /**
     * Async form of the status-filtered lookup, returning a future instead of blocking the caller.
     */
    public abstract ListenableFuture<LocalItem> getLibraryItemAsync(String serverId, String itemId, int[] statuses);

    public abstract LocalItem getLibraryItem(String serverId, String itemId, int[] statuses);

    public abstract long getLibraryItemId(String serverId, String itemId);

    public abstract String getLocalPathForLibraryItem(String serverId, String itemId);

    public abstract List<String> getLibraryItemTypes(String serverId);

    public abstract String getLibraryItemType(String serverId, String itemId);

    public abstract SyncJobStatus getSyncStatusForLibraryItem(String serverId, String itemId);

    public abstract LocalItem getLibraryItemWithLocalPath(String localPath);

    public abstract List<LocalItem> getItemsByStatuses(String serverId, int[] statuses);

    public abstract List<LocalItem> getLibraryItemsByType(String serverId, String[] itemTypes);

    public abstract List<LocalItem> getEmptyContainerItems(String serverId);

    public abstract List<LocalItem> getAllLibraryItems();

    public abstract List<LocalItem> getAllLibraryItems(String serverId);

    public abstract void updateSyncStatusForItem(long id, SyncJobStatus status);

    /**
     * Insert failures surface as SQLiteException to the caller.
     */
    public abstract long insert(LocalItem item) throws SQLiteException;

    public abstract List<Long> insert(LocalItem... item) throws SQLiteException;

    public abstract void delete(LocalItem item);

    public abstract void delete(List<LocalItem> item);

    public abstract void update(List<LocalItem> item);

    public abstract void update(LocalItem item);

    public abstract void delete(String serverId, String itemId);

    public abstract List<String> getChildItemIdsRecursive(String serverId, String parentId);

    /**
     * Empty containers are queried only after the items are deleted, so containers emptied by this
     * call are included. The method returns those containers, not the deleted items. It makes a
     * single pass, so a parent emptied by removing a container is not rechecked.
     */
    public List<LocalItem> deleteItemsAndContainers(String serverId, List<LocalItem> items) {
        delete(items);
        List<LocalItem> emptyContainers = getEmptyContainerItems(serverId);
        delete(emptyContainers);
        return emptyContainers;
    }
}
