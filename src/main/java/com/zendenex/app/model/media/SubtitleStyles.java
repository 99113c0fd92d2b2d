package com.zendenex.app.model.media;

/**
 * The field initializers are the defaults. The enum and string getters restore them when a setter
 * stored null, and write the default back for later reads.
 */
public class SubtitleStyles {
    private SubtitleTextSize textSize = SubtitleTextSize.Normal;

    private SubtitleDropShadow dropShadow = SubtitleDropShadow.DropShadow;

    private String textBackground = "transparent";

    private String textColor = "#FFFFFF";

    /**
     * Primitive, so it never reads back null even though the accessors use Float.
     */
    private float textBackgroundOpacity = 1;

    /**
     * Stored as set. getPositionBottom limits it on read, for example 75 reads as 60 and -5 reads
     * as 0.
     */
    private int positionBottom = 10;

    private int positionTop = 10;

    /**
     * Gets bottom position, clamped between 0 and 60
     *
     * @return {Number}
     */
    public int getPositionBottom() {
        // Clamping happens only here, so the field itself can still hold values outside 0 to 60.
        return Math.min(Math.max(positionBottom, 0), 60);
    }

    /**
     * Gets the text size
     *
     * @return {SubtitleTextSize}
     */
    public SubtitleTextSize getTextSize() {
        if (textSize == null) {
            textSize = SubtitleTextSize.Normal;
        }
        return textSize;
    }

    /**
     * Gets the drop shadow
     *
     * @return {SubtitleDropShadow}
     */
    public SubtitleDropShadow getDropShadow() {
        if (dropShadow == null) {
            dropShadow = SubtitleDropShadow.DropShadow;
        }
        return dropShadow;
    }

    /**
     * Gets the text background opacity
     *
     * @return {Float}
     */
    public Float getTextBackgroundOpacity() {
        return textBackgroundOpacity;
    }

    /**
     * Sets the text background opacity
     *
     * @param value {Float} The text background opacity of subtitle
     */
    public void setTextBackgroundOpacity(Float value) {
        // Must not be null, because unboxing into the float field throws NullPointerException.
        textBackgroundOpacity = value;
    }

    /**
     * Gets top position
     *
     * @return {Number}
     */
    public int getPositionTop() {
        return positionTop;
    }

    /**
     * Gets text background color
     *
     * @return {String}
     */
    public String getTextBackground() {
        if (textBackground == null) {
            // This default is a color name, while the text color default is a hex value.
            textBackground = "transparent";
        }
        return textBackground;
    }

    /**
     * Gets text color
     *
     * @return {String}
     */
    public String getTextColor() {
        if (textColor == null) {
            textColor = "#FFFFFF";
        }
        return textColor;
    }

    public void setDropShadow(SubtitleDropShadow dropShadow) {
        this.dropShadow = dropShadow;
    }

    public void setPositionBottom(int positionBottom) {
        this.positionBottom = positionBottom;
    }

    public void setPositionTop(int positionTop) {
        this.positionTop = positionTop;
    }

    public void setTextBackground(String textBackground) {
        this.textBackground = textBackground;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public void setTextSize(SubtitleTextSize textSize) {
        this.textSize = textSize;
    }
}
