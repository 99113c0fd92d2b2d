package com.zendenex.app.model.devices;

import android.net.Uri;

import java.util.Date;

/**
 * A photo or video on the device, or an entry of the server's upload history. Id is the file
 * path for local files; the server lists the ids it was given.
 */
public class LocalFileInfo {
    private String Id;
    private String Name;
    private String Album;
    private String MimeType;
    private long Size;
    private Date DateAdded;
    /**
     * The MediaStore content URI; transient, so it is never sent or read as JSON.
     */
    private transient Uri Uri;

    public final String getId() {
        return this.Id;
    }
    public final void setId(String value) {
        this.Id = value;
    }

    public final String getName() {
        return this.Name;
    }
    public final void setName(String value) {
        this.Name = value;
    }

    public final String getAlbum() {
        return this.Album;
    }
    public final void setAlbum(String value) {
        this.Album = value;
    }

    public final String getMimeType() {
        return this.MimeType;
    }
    public final void setMimeType(String value) {
        this.MimeType = value;
    }

    public final long getSize() {
        return this.Size;
    }
    public final void setSize(long value) {
        this.Size = value;
    }

    public final Date getDateAdded() {
        return this.DateAdded;
    }
    public final void setDateAdded(Date value) {
        this.DateAdded = value;
    }

    public final Uri getUri() {
        return this.Uri;
    }
    public final void setUri(Uri value) {
        this.Uri = value;
    }
}
