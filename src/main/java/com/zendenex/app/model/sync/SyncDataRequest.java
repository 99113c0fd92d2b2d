/*
 * Carries a target id and local item ids, both set once by the constructor; the list is kept by
 * reference.
 */
package com.zendenex.app.model.sync;

import java.util.List;

public class SyncDataRequest {
    private final String TargetId;
    private final List<String> LocalItemIds;

    public SyncDataRequest(String targetId, List<String> localItemIds) {
        this.TargetId = targetId;
        this.LocalItemIds = localItemIds;
    }
}
