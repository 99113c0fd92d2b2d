/*
 * Sync reply holding the ids of items to remove; it stays null if unset.
 */
package com.zendenex.app.model.sync;

import java.util.List;

public class SyncDataResponse {
    public List<String> ItemIdsToRemove;
}
