/*
 * Lists subtitle drop-shadow styles, and Gson's @SerializedName maps each one to its lowercase
 * JSON string.
 */
package com.zendenex.app.model.media;

import com.google.gson.annotations.SerializedName;

public enum SubtitleDropShadow {

    @SerializedName("none")
    None,

    @SerializedName("raised")
    Raised,

    @SerializedName("depressed")
    Depressed,

    @SerializedName("uniform")
    Uniform,

    @SerializedName("dropshadow")
    DropShadow,
}
