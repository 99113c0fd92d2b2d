/*
 * Describes one synced file by its kind, image type, index, path and name.
 */
package com.zendenex.app.model.sync;

import com.zendenex.app.model.entities.ImageType;

public class ItemFileInfo {
    public ItemFileType Type;
    public ImageType ImageType;
    public int Index;
    public String Path;
    public String Name;
}
