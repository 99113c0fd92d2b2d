package com.zendenex.app.model.sync;

/**
 * Represents a request to download media
 */
public class SyncJobRequest {
    /**
     * Name of the job
     */
    public String Name;

    /**
     * Id of the target
     */
    public String TargetId;

    /**
     * Id of the user
     */
    public String UserId;

    /**
     * The quality of the content to sync
     */
    public String Quality;

    /**
     * The profile id
     */
    public String Profile;

    /**
     * The desired video codec
     */
    public String VideoCodec;

    /**
     * The desired audio codec
     */
    public String AudioCodec;

    /**
     * The desired bitrate
     */
    public Integer Bitrate;

    /**
     * The desired container
     */
    public String Container;

    /**
     * Indicates whether unwatched media only should be synced
     */
    public boolean UnwatchedOnly;

    /**
     * Ids of the items to sync
     */
    public String[] ItemIds;

    /**
     * Id of the parent item
     */
    public String ParentId;

    /**
     * Sync new items automatically
     */
    public boolean SyncNewContent;

    /**
     * The category of media to sync
     */
    public SyncCategory Category;

    /**
     * Limits the number of items to sync up to
     */
    public Integer ItemLimit;

    /**
     * Like UnwatchedOnly and SyncNewContent, this is a primitive boolean that defaults to false
     * and cannot be null, whereas the Integer fields Bitrate and ItemLimit stay null when unset.
     */
    public boolean Downloaded;
}
