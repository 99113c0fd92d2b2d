/*
 * One entry of a sync job: the media item, its user and server, extra files, and job ids and
 * names.
 */
package com.zendenex.app.model.sync;

import com.zendenex.app.model.dto.BaseItemDto;

import java.util.ArrayList;

public class SyncJobItem {
    public BaseItemDto Item;
    public String UserId;
    public String ServerId;
    /**
     * Stays null until assigned, because no list is created here.
     */
    public ArrayList<ItemFileInfo> AdditionalFiles;
    public int SyncJobId;
    public int SyncJobItemId;
    public String SyncJobName;
    public String OriginalFileName;
}
