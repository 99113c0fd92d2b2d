package com.zendenex.app.media.tv;

/**
 * One program published to an Android TV channel: its id in the TV provider and the item it shows.
 */
public class OreoChannelProgram {
    public long ProgramId;
    public String ItemId;

    public OreoChannelProgram(long programId, String itemId) {
        ProgramId = programId;
        ItemId = itemId;
    }
}
