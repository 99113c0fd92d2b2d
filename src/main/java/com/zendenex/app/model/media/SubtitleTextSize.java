/*
 * Lists six subtitle text sizes, and Gson's @SerializedName maps each to the lowercase JSON string
 * shown above it.
 */
package com.zendenex.app.model.media;

import com.google.gson.annotations.SerializedName;

public enum SubtitleTextSize {

    @SerializedName("smaller")
    Smaller,

    @SerializedName("small")
    Small,

    @SerializedName("normal")
    Normal,

    @SerializedName("large")
    Large,

    @SerializedName("larger")
    Larger,

    @SerializedName("extralarge")
    ExtraLarge
}
