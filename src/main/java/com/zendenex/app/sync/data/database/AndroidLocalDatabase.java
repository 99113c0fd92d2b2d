/*
 * Wraps the Room DAOs for synced library items and queued offline actions, both taken from the
 * shared AppDatabase instance. Most methods forward to a DAO, fixing which statuses count or
 * restoring the caller's id order. getLocalItemsByQuery instead builds parameterised SQL from an
 * Options object, rewrites album, series and season parents into filters, and may run a separate
 * count query. insertLocalItem, insertLocalItems and updateLocalItem call saveLibraryItem on each
 * item before the DAO writes it.
 */
package com.zendenex.app.sync.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import androidx.sqlite.db.SimpleSQLiteQuery;

import com.zendenex.app.model.logging.ILogger;
import com.zendenex.app.sync.data.SyncJobStatus;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidLocalDatabase
{
    // region Private Properties

    protected final ILogger logger;

    private final LocalItemDao localItemRepo;

    private final OfflineActionDao offlineActionRepo;

    // endregion

    // region Constructors

    public AndroidLocalDatabase(Context context, ILogger logger)
    {
        this.logger = logger;
        this.localItemRepo = AppDatabase.getInstance(context).localItemDao();
        this.offlineActionRepo = AppDatabase.getInstance(context).offlineActionDao();
    }

    // endregion

    public GetLibraryItemsResponse getLocalItemsByQuery(String serverId, Options query)
    {
        // Only items with status Completed, CompletedWithError or None are visible. Every later
        // filter is appended with AND and its values bound as ? arguments, so args must be added
        // in the same order as the placeholders.
        StringBuilder sql = new StringBuilder("SELECT * FROM local_item WHERE ServerId = ? AND Status in (?,?,?)");
        List<Object> args = new ArrayList<>();

        args.add(serverId);
        args.add(SyncJobStatus.Completed.getValue());
        args.add(SyncJobStatus.CompletedWithError.getValue());
        args.add(SyncJobStatus.None.getValue());

        String searchParentId = query.SearchParentId;
        if (searchParentId != null)
        {
            // The parent's stored type decides the search: an album becomes an AlbumId filter over
            // Audio, a series or season becomes a SeriesId or SeasonId filter, and any other
            // parent stays a ParentId or descendant filter below.
            String type = localItemRepo.getLibraryItemType(serverId, query.SearchParentId);
            if ("MusicAlbum".equalsIgnoreCase(type)) {
                // The Options object is modified in place, so a caller that reuses it sees these
                // rewritten fields on the next call.
                query.Recursive = true;
                if (query.IncludeItemTypes == null) {
                    query.IncludeItemTypes = new ArrayList<>();
                }
                query.IncludeItemTypes.add("Audio");
                if (query.AlbumIds == null) {
                    query.AlbumIds = new ArrayList<>();
                }
                if (!query.AlbumIds.contains(query.SearchParentId)) {
                    query.AlbumIds.add(query.SearchParentId);
                    query.SearchParentId = null;
                }
                if (query.SortBy == null) {
                    query.SortBy = "ParentIndexNumber,IndexNumber,SortName";
                }
            } else if ("Series".equalsIgnoreCase(type)) {
                query.SeriesId = query.SearchParentId;
                query.SearchParentId = null;
                if (query.SortBy == null) {
                    // With no sort given, a recursive series listing orders by season and then
                    // episode number, and a direct listing orders only by IndexNumber.
                    query.SortBy = query.Recursive
                            ? "ParentIndexNumber,IndexNumber"
                            : "IndexNumber";
                }
            } else if ("Season".equalsIgnoreCase(type)) {
                query.SeasonId = query.SearchParentId;
                query.SearchParentId = null;
                if (query.SortBy == null) {
                    query.SortBy = "ParentIndexNumber,IndexNumber,SortName";
                }
            }
        }

        if (query.IncludeItemTypes != null && !query.IncludeItemTypes.isEmpty()) {
            // One placeholder is built per list entry, e.g. types Audio and Video give Type in
            // (?,?) with both values appended to args; the media type and album filters below
            // follow the same pattern.
            sql.append(" AND Type in (?");
            args.add(query.IncludeItemTypes.get(0));
            for (int i = 1; i < query.IncludeItemTypes.size(); i++) {
                sql.append(",?");
                args.add(query.IncludeItemTypes.get(i));
            }
            sql.append(")");
        }

        if (query.MediaTypes != null && !query.MediaTypes.isEmpty()) {
            sql.append(" AND MediaType in (?");
            args.add(query.MediaTypes.get(0));
            for (int i = 1; i < query.MediaTypes.size(); i++) {
                sql.append(",?");
                args.add(query.MediaTypes.get(i));
            }
            sql.append(")");
        }

        if (query.AlbumIds != null && !query.AlbumIds.isEmpty()) {
            sql.append(" AND AlbumId in (?");
            args.add(query.AlbumIds.get(0));
            for (int i = 1; i < query.AlbumIds.size(); i++) {
                sql.append(",?");
                args.add(query.AlbumIds.get(i));
            }
            sql.append(")");
        }

        if (query.SeriesId != null) {
            sql.append(" AND SeriesId = ?");
            args.add(query.SeriesId);
        }

        if (query.SeasonId != null) {
            sql.append(" AND SeasonId = ?");
            args.add(query.SeasonId);
        }

        // IsNotFolder wins when both filters are present; with neither, folder state is not
        // filtered.
        if (query.Filters.contains("IsNotFolder")) {
            sql.append(" AND IsFolder = 0");
        } else if (query.Filters.contains("IsFolder")) {
            sql.append(" AND IsFolder = 1");
        }

        if (query.SearchParentId != null) {
            // Reached only when the parent was not rewritten above. A recursive search first
            // fetches all descendant ids and binds each one, while a direct search matches
            // children by ParentId.
            if (query.Recursive) {
                List<String> childItemIds = localItemRepo.getChildItemIdsRecursive(serverId, query.SearchParentId);
                // With no child ids nothing can match.
                if (childItemIds.isEmpty()) {
                    sql.append(" AND 0");
                } else {
                    sql.append(" AND ItemId in (?");
                    args.add(childItemIds.get(0));
                    for (int i = 1; i < childItemIds.size(); i++) {
                        sql.append(",?");
                        args.add(childItemIds.get(i));
                    }
                    sql.append(")");
                }
            } else {
                sql.append(" AND ParentId = ?");
                args.add(query.SearchParentId);
            }
        }

        int totalCount = 50;

        String sortBy = query.SortBy;
        // Random ordering replaces any field list; sortBy is cleared so the field loop below is
        // skipped.
        if ("Random".equalsIgnoreCase(sortBy)) {
            sql.append(" ORDER BY random() ");
            sortBy = null;
        }

        if (sortBy != null) {
            // Fields and orders are paired by position, e.g. SortBy sortName,dateCreated with
            // SortOrder Descending gives SortName DESC, DateCreated ASC, because a missing order
            // counts as ascending.
            String[] sortFields = sortBy.split(",");
            String[] sortOrders = (query.SortOrder != null ? query.SortOrder : "").split(",");
            int added = 0;

            for (int i = 0; i < sortFields.length; i++) {
                String sortField = sortFields[i];
                String sortOrder = i < sortOrders.length ? sortOrders[i] : null;
                boolean ascending = query.getSortAscending(sortOrder);
                String order = ascending ? "ASC" : "DESC";
                String sortColumn = null;

                if ("isFolder".equalsIgnoreCase(sortField)) {
                    sortColumn = "IsFolder";
                } else if ("dateCreated".equalsIgnoreCase(sortField)) {
                    sortColumn = "DateCreated";
                } else if ("sortName".equalsIgnoreCase(sortField)) {
                    sortColumn = "SortName";
                } else if ("indexNumber".equalsIgnoreCase(sortField)) {
                    sortColumn = "IndexNumber";
                } else if ("parentIndexNumber".equalsIgnoreCase(sortField)) {
                    sortColumn = "ParentIndexNumber";
                }

                // Unknown field names are skipped, so only these five literal column names reach
                // the SQL text, and if none match no ORDER BY is added.
                if (sortColumn == null) {
                    continue;
                }

                if (added == 0) {
                    sql.append(" ORDER BY ").append(sortColumn).append(" ").append(order);
                    added++;
                } else {
                    sql.append(", ").append(sortColumn).append(" ").append(order);
                    added++;
                }
            }
        }
        if (query.EnableTotalRecordCount)
        {
            // The count query reuses the filter SQL and the same args before LIMIT and OFFSET are
            // appended, so it counts every match rather than one page.
            String countSql = sql.toString();

            countSql = countSql.replace("SELECT *", "SELECT count(*)");
            // The count query needs no ordering; there may be none to strip
            int orderByIndex = countSql.indexOf("ORDER BY");
            if (orderByIndex >= 0) {
                countSql = countSql.substring(0, orderByIndex);
            }
            countSql = countSql + ";";

            SimpleSQLiteQuery sqlQuery = new SimpleSQLiteQuery(countSql, args.toArray());
            totalCount = localItemRepo.getItemCountForQuery(sqlQuery);
        }

        if (query.Limit != null)
        {
            // Paging is applied only when Limit is set; StartIndex, an int, then binds as OFFSET
            // and is 0 unless set.
            sql.append(" LIMIT ? OFFSET ?");

            args.add(query.Limit);
            args.add(query.StartIndex);
        }

        sql.append(";");
        SimpleSQLiteQuery sqlQuery = new SimpleSQLiteQuery(sql.toString(), args.toArray());

        List<LocalItem> result = localItemRepo.getItemsByQuery(sqlQuery);
        if (!query.EnableTotalRecordCount) {
            // Without a count query the total is just the page size, e.g. 20 when Limit is 20,
            // even if more items match.
            totalCount = result.size();
        }

        return new GetLibraryItemsResponse(result, totalCount);
    }

    public List<String> getChildItemIds(String serverId, String parentId)
    {
        return localItemRepo.getChildItemIdsRecursive(serverId, parentId);
    }

    public LocalItem getLocalItem(long internalId)
    {
        return this.localItemRepo.getLibraryItem(internalId);
    }

    public boolean getLocalItemExists(long internalId)
    {
        return this.localItemRepo.getLibraryItemExists(internalId);
    }

    public long getLibraryItemId(String serverId, String itemId)
    {
        return this.localItemRepo.getLibraryItemId(serverId, itemId);
    }

    public LocalItem getLocalItem(String serverId, String itemId)
    {
        // Single-item lookups accept only Completed and None, unlike the list query, which also
        // shows CompletedWithError.
        int[] statuses = new int[] {
            SyncJobStatus.Completed.getValue(),
            SyncJobStatus.None.getValue()
        };

        return this.localItemRepo.getLibraryItem(serverId, itemId, statuses);
    }

    public ListenableFuture<LocalItem> getLocalItemAsync(String serverId, String itemId)
    {
        int[] statuses = new int[] {
                SyncJobStatus.Completed.getValue(),
                SyncJobStatus.None.getValue()
        };

        return this.localItemRepo.getLibraryItemAsync(serverId, itemId, statuses);
    }

    public LocalItem getLocalItemWithLocalPath(String localPath)
    {
        return this.localItemRepo.getLibraryItemWithLocalPath(localPath);
    }

    public List<LocalItem> getItemsBySyncStatus(String serverId, int[] statuses)
    {
        return this.localItemRepo.getItemsByStatuses(serverId, statuses);
    }

    public SyncJobStatus getSyncStatusForLibraryItem(String serverId, String itemId)
    {
        return this.localItemRepo.getSyncStatusForLibraryItem(serverId, itemId);
    }

    public String getLocalPathForLibraryItem(String serverId, String itemId)
    {
        return this.localItemRepo.getLocalPathForLibraryItem(serverId, itemId);
    }

    public List<String> getLibraryItemTypes(String serverId)
    {
        return this.localItemRepo.getLibraryItemTypes(serverId);
    }

    public List<LocalItem> getLocalItemsByType(String serverId, String[] itemTypes)
    {
        return this.localItemRepo.getLibraryItemsByType(serverId, itemTypes);
    }

    public List<LocalItem> getLocalItemsByIds(String serverId, String[] itemIds)
    {
        Map<String, Integer> idOrder = new HashMap<>();
        for (int i = 0; i < itemIds.length; i++) {
            idOrder.put(itemIds[i], i);
        }
        List<LocalItem> items = this.localItemRepo.getLibraryItems(serverId, itemIds);
        // The DAO's order is not relied on; items are re-sorted into the order of itemIds, e.g.
        // ids b, a return b's item first. Every returned ItemId must appear in itemIds, and a
        // repeated id takes its last position.
        Collections.sort(items, (item1, item2) -> idOrder.get(item1.ItemId).compareTo(idOrder.get(item2.ItemId)));
        return items;
    }

    public List<LocalItem.ItemIdPathPair> getLocalItemIdAndPaths(String serverId, String[] itemIds)
    {
        Map<String, Integer> idOrder = new HashMap<>();
        for (int i = 0; i < itemIds.length; i++) {
            idOrder.put(itemIds[i], i);
        }
        List<LocalItem.ItemIdPathPair> items = this.localItemRepo.getLibraryItemIdAndPath(serverId, itemIds);
        // Same reordering as getLocalItemsByIds, applied to the id and path pairs.
        Collections.sort(items, (a, b) -> idOrder.get(a.ItemId).compareTo(idOrder.get(b.ItemId)));
        return items;
    }

    public List<LocalItem> getAllLocalItems(String serverId)
    {
        return this.localItemRepo.getAllLibraryItems(serverId);
    }

    public long insertLocalItem(LocalItem item) throws SQLiteException
    {
        item.saveLibraryItem();
        return this.localItemRepo.insert(item);
    }

    public List<Long> insertLocalItems(LocalItem...items) throws SQLiteException
    {
        for (LocalItem item : items) {
            item.saveLibraryItem();
        }
        return this.localItemRepo.insert(items);
    }

    public void updateLocalItem(LocalItem item)
    {
        item.saveLibraryItem();
        this.localItemRepo.update(item);
    }

    public void updateSyncStatusForItem(LocalItem item, SyncJobStatus status)
    {
        // Only the id and status are written, so unlike updateLocalItem no saveLibraryItem call
        // happens here.
        this.localItemRepo.updateSyncStatusForItem(item.Id, status);
    }

    public void deleteLocalItem(LocalItem item)
    {
        this.localItemRepo.delete(item);
    }

    public List<LocalItem> deleteLocalItemsAndContainers(String serverId, List<LocalItem> items)
    {
        return this.localItemRepo.deleteItemsAndContainers(serverId, items);
    }

    public void deleteLocalItem(String serverId, String itemId)
    {
        this.localItemRepo.delete(serverId, itemId);
    }

    // region OfflineAction

    public void insertOfflineAction(final OfflineAction offlineAction) {
        offlineActionRepo.insert(offlineAction);
    }

    public List<OfflineAction> getAllOfflineActions(String serverId) {
        return offlineActionRepo.getAllByServerId(serverId);
    }

    public void deleteOfflineActions(List<OfflineAction> offlineActions) {
        offlineActionRepo.delete(offlineActions);
    }

    // endregion

    // region Inner Classes

    public static class Options
    {
        /**
         * getLocalItemsByQuery may overwrite SearchParentId, Recursive, IncludeItemTypes,
         * AlbumIds, SortBy, SeriesId and SeasonId on this object while building its SQL.
         */
        public String SearchParentId;

        public List<String> AlbumIds;

        public boolean Recursive;

        public boolean EnableTotalRecordCount;

        public List<String> Filters;

        public String SortBy;

        public String SortOrder;

        public String LocalSortBy;

        public Integer Limit;

        public int StartIndex;

        public List<String> IncludeItemTypes;

        public List<String> MediaTypes;

        public String SeriesId;

        public String SeasonId;

        public boolean getSortAscending(String sortOrder)
        {
            // Any value other than descending, ignoring case, including null or empty, means
            // ascending.
            return !"descending".equalsIgnoreCase(sortOrder);
        }


    }

    public static class GetLibraryItemsResponse
    {
        /**
         * TotalRecordCount holds either the count query's result or the size of this page,
         * depending on EnableTotalRecordCount.
         */
        private final List<LocalItem> Items;

        private final int TotalRecordCount;

        public GetLibraryItemsResponse(List<LocalItem> items, int totalRecordCount)
        {
            Items = items;
            TotalRecordCount = totalRecordCount;
        }
    }

    // endregion
}
