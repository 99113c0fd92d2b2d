/*
 * Lists the sync job states with the integer codes stored for them; fromValue maps a stored code
 * back to its state and returns null for an unknown code.
 */
package com.zendenex.app.sync.data;

public enum SyncJobStatus
{
    None(-1),

    Queued(0),

    Converting(1),

    ReadyToTransfer(2),

    Transferring(3),

    Completed(4),

    CompletedWithError(5),

    Failed(6);

    private int intValue;

    SyncJobStatus(int value)
    {
        this.intValue = value;
    }

    public static SyncJobStatus fromValue(Integer value)
    {
        for (SyncJobStatus status : SyncJobStatus.values())
        {
            if (status.getValue() == value)
            {
                return status;
            }
        }
        return null;
    }

    public int getValue()
    {
        return intValue;
    }
}
