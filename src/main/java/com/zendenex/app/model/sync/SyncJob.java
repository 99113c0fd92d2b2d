/*
 * Reduces a sync job to its numeric Id, which callers read directly.
 */
package com.zendenex.app.model.sync;

public class SyncJob {
    public long Id;
}
