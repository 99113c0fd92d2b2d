/*
 * Stand-in for the upload service library's BinaryUploadRequest (net.gotev uploadservice 4.x),
 * which no registry serves. Written from this app's callers; not the library's code.
 */
package net.gotev.uploadservice.protocols.binary;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.data.UploadNotificationConfig;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * Uploads one file as the raw body of a POST request.
 */
public class BinaryUploadRequest {

    /**
     * Gives the notification settings of one upload.
     */
    public interface NotificationConfigFactory {
        UploadNotificationConfig create(Context context, String uploadId);
    }

    private final Context context;
    private final Request.Builder request;
    private String uploadId = UUID.randomUUID().toString();
    private String fileToUpload;
    private boolean usesFixedLengthStreamingMode = true;
    private NotificationConfigFactory notificationConfigFactory;

    public BinaryUploadRequest(Context context, String serverUrl) {
        this.context = context.getApplicationContext();
        this.request = new Request.Builder().url(serverUrl);
    }

    public BinaryUploadRequest setUploadID(String uploadId) {
        this.uploadId = uploadId;
        return this;
    }

    /**
     * @param fileToUpload The URI (content:// or file://) of the file to send.
     */
    public BinaryUploadRequest setFileToUpload(String fileToUpload) {
        this.fileToUpload = fileToUpload;
        return this;
    }

    public BinaryUploadRequest addHeader(String name, String value) {
        request.addHeader(name, value);
        return this;
    }

    public BinaryUploadRequest setNotificationConfig(NotificationConfigFactory notificationConfigFactory) {
        this.notificationConfigFactory = notificationConfigFactory;
        return this;
    }

    /**
     * When set (the default) the body is sent with its length, otherwise chunked. A file whose
     * length cannot be found is always sent chunked.
     */
    public BinaryUploadRequest setUsesFixedLengthStreamingMode(boolean usesFixedLengthStreamingMode) {
        this.usesFixedLengthStreamingMode = usesFixedLengthStreamingMode;
        return this;
    }

    /**
     * Hands the upload to UploadService, which runs it in the background.
     *
     * @return The upload id.
     */
    public String startUpload() throws IOException {
        final Uri uri = Uri.parse(fileToUpload);
        final ContentResolver resolver = context.getContentResolver();
        final long size;
        try (AssetFileDescriptor descriptor = resolver.openAssetFileDescriptor(uri, "r")) {
            if (descriptor == null) {
                throw new FileNotFoundException(fileToUpload);
            }
            size = descriptor.getLength() != AssetFileDescriptor.UNKNOWN_LENGTH
                    ? descriptor.getLength() : descriptor.getParcelFileDescriptor().getStatSize();
        }

        UploadNotificationConfig notificationConfig = notificationConfigFactory == null
                ? null : notificationConfigFactory.create(context, uploadId);
        final UploadService.Task task = new UploadService.Task(uploadId, size, notificationConfig);
        final boolean fixedLength = usesFixedLengthStreamingMode;

        RequestBody body = new RequestBody() {
            @Override
            public MediaType contentType() {
                // The Content-Type header, if any, comes from addHeader.
                return null;
            }

            @Override
            public long contentLength() {
                return fixedLength ? size : -1;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                try (InputStream in = resolver.openInputStream(uri)) {
                    if (in == null) {
                        throw new FileNotFoundException(uri.toString());
                    }
                    byte[] buffer = new byte[8192];
                    long written = 0;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        sink.write(buffer, 0, read);
                        written += read;
                        task.onBytesWritten(written);
                    }
                }
            }
        };

        UploadService.startUpload(context, task, request.post(body).build());
        return uploadId;
    }
}
