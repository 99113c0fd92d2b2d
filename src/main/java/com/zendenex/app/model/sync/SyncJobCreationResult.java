/*
 * Groups one sync job with its array of sync job items.
 */
package com.zendenex.app.model.sync;

public class SyncJobCreationResult {
    public SyncJob Job;
    public SyncJobItem[] SyncJobItems;
}
