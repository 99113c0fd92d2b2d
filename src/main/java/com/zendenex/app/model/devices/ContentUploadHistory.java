package com.zendenex.app.model.devices;

import java.util.ArrayList;

/**
 * The server's record of the files this device has uploaded.
 */
public class ContentUploadHistory {
    /**
     * Starts empty, so an answer without "FilesUploaded" reads as no uploads.
     */
    private ArrayList<LocalFileInfo> FilesUploaded = new ArrayList<>();

    public final ArrayList<LocalFileInfo> getFilesUploaded() {
        return this.FilesUploaded;
    }
}
