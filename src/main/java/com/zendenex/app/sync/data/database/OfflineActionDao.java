/*
 * Contract for inserting, listing by server id, and batch-deleting OfflineAction rows.
 */
package com.zendenex.app.sync.data.database;

import java.util.List;

public interface OfflineActionDao {
    void insert(OfflineAction offlineAction);

    void delete(List<OfflineAction> offlineActions);

    List<OfflineAction> getAllByServerId(String serverId);
}
