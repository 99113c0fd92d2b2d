/*
 * Carries the settings for one image request: which image to fetch (type, index, tag) and how to
 * size, crop and mark it. Boxed fields stay null until they are set and so are dropped from the
 * URL; EnableImageEnhancers and AddPlayedIndicator are primitives and default to false.
 */
package com.zendenex.app.model.dto;

import com.zendenex.app.model.entities.ImageType;

/**
 * Options for an image URL. Null values are left out of the URL.
 */
public class ImageOptions {
    private ImageType ImageType;
    private Integer ImageIndex;
    /**
     * Only ImageType, ImageIndex, MaxWidth and Tag have setters; Width, Height, MaxHeight,
     * Quality, CropWhitespace, UnPlayedCount, PercentPlayed and BackgroundColor read as null on a
     * new instance.
     */
    private Integer Width;
    private Integer Height;
    private Integer MaxWidth;
    private Integer MaxHeight;
    private Integer Quality;
    private String Tag;
    private Boolean CropWhitespace;
    /**
     * A primitive can never be null, so the rule that leaves null options out of the URL does not
     * apply to it.
     */
    private boolean EnableImageEnhancers;
    private boolean AddPlayedIndicator;
    private Integer UnPlayedCount;
    private Double PercentPlayed;
    private String BackgroundColor;

    public final ImageType getImageType() {
        return this.ImageType;
    }
    public final void setImageType(ImageType value) {
        this.ImageType = value;
    }

    public final Integer getImageIndex() {
        return this.ImageIndex;
    }
    public final void setImageIndex(Integer value) {
        this.ImageIndex = value;
    }

    public final Integer getWidth() {
        return this.Width;
    }

    public final Integer getHeight() {
        return this.Height;
    }

    public final Integer getMaxWidth() {
        return this.MaxWidth;
    }
    public final void setMaxWidth(Integer value) {
        this.MaxWidth = value;
    }

    public final Integer getMaxHeight() {
        return this.MaxHeight;
    }

    public final Integer getQuality() {
        return this.Quality;
    }

    public final String getTag() {
        return this.Tag;
    }
    public final void setTag(String value) {
        this.Tag = value;
    }

    public final Boolean getCropWhitespace() {
        return this.CropWhitespace;
    }

    public final boolean getEnableImageEnhancers() {
        return this.EnableImageEnhancers;
    }

    public final boolean getAddPlayedIndicator() {
        return this.AddPlayedIndicator;
    }

    public final Integer getUnPlayedCount() {
        return this.UnPlayedCount;
    }

    public final Double getPercentPlayed() {
        return this.PercentPlayed;
    }

    public final String getBackgroundColor() {
        return this.BackgroundColor;
    }
}
