/*
 * Stand-in for the upload service library's UploadInfo (net.gotev uploadservice 4.x), which no
 * registry serves. Written from this app's callers; not the library's code.
 */
package net.gotev.uploadservice.data;

/**
 * A snapshot of one upload's state.
 */
public class UploadInfo {

    private final String uploadId;
    private final long startTime;
    private final long uploadedBytes;
    private final long totalBytes;
    private final int numberOfRetries;

    public UploadInfo(String uploadId, long startTime, long uploadedBytes, long totalBytes, int numberOfRetries) {
        this.uploadId = uploadId;
        this.startTime = startTime;
        this.uploadedBytes = uploadedBytes;
        this.totalBytes = totalBytes;
        this.numberOfRetries = numberOfRetries;
    }

    public String getUploadId() {
        return uploadId;
    }

    public long getUploadedBytes() {
        return uploadedBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    /**
     * Whole percent of the total sent; 0 while the total is unknown.
     */
    public int getProgressPercent() {
        return totalBytes > 0 ? (int) (uploadedBytes * 100 / totalBytes) : 0;
    }
}
