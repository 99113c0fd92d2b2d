/*
 * Holds one stream's description as the server reports it: its type, codec, language and title,
 * its subtitle flags and delivery, and a few frame properties. Every field is read-only except
 * DeliveryMethod and Path, which can be changed after the stream is read.
 */
package com.zendenex.app.model.entities;

import com.zendenex.app.model.dlna.SubtitleDeliveryMethod;

/**
 * One audio, video or subtitle stream of a media source.
 */
public class MediaStream {
    private MediaStreamType Type;
    /**
     * The stream's index in the media source, as the server numbers it.
     */
    private int Index;
    private String Codec;
    private String Language;
    private String DisplayTitle;
    /**
     * These four flags are primitives and read as false when the server omits them.
     */
    private boolean IsExternal;
    private boolean IsForced;
    private boolean IsHearingImpaired;
    private boolean IsTextSubtitleStream;
    /**
     * Null when the server sent none; setDeliveryMethod can overwrite it later.
     */
    private SubtitleDeliveryMethod DeliveryMethod;
    private String DeliveryUrl;
    /**
     * The file of an external subtitle stream.
     */
    private String Path;
    /**
     * RealFrameRate, Width and Rotation are boxed and null when absent, so check them before
     * unboxing.
     */
    private Float RealFrameRate;
    private Integer Width;
    private Integer Rotation;

    /**
     * Compare the result with == against MediaStreamType values; a null Type matches none of them.
     */
    public final MediaStreamType getType() {
        return this.Type;
    }

    public final int getIndex() {
        return this.Index;
    }

    public final String getCodec() {
        return this.Codec;
    }

    public final String getLanguage() {
        return this.Language;
    }

    public final String getDisplayTitle() {
        return this.DisplayTitle;
    }

    public final boolean getIsExternal() {
        return this.IsExternal;
    }

    public final boolean getIsForced() {
        return this.IsForced;
    }

    public final boolean getIsHearingImpaired() {
        return this.IsHearingImpaired;
    }

    public final boolean getIsTextSubtitleStream() {
        return this.IsTextSubtitleStream;
    }

    public final SubtitleDeliveryMethod getDeliveryMethod() {
        return this.DeliveryMethod;
    }
    public final void setDeliveryMethod(SubtitleDeliveryMethod value) {
        this.DeliveryMethod = value;
    }

    public final String getDeliveryUrl() {
        return this.DeliveryUrl;
    }

    public final String getPath() {
        return this.Path;
    }
    public final void setPath(String value) {
        this.Path = value;
    }

    public final Float getRealFrameRate() {
        return this.RealFrameRate;
    }

    public final Integer getWidth() {
        return this.Width;
    }

    public final Integer getRotation() {
        return this.Rotation;
    }
}
