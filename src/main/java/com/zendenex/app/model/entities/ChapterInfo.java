package com.zendenex.app.model.entities;

public class ChapterInfo {
    public int ChapterIndex;
    /**
     * Null when the chapter has no image.
     */
    public String ImageTag;
}
