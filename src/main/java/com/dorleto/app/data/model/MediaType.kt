/*
 * Lists the kinds of media a message can carry; with Gson, @SerializedName writes and reads each
 * constant as the same uppercase name.
 */
package com.dorleto.app.data.model

import com.google.gson.annotations.SerializedName

// ==================== Message Types ====================
enum class MediaType {
    @SerializedName("IMAGE") IMAGE,
    @SerializedName("VIDEO") VIDEO,
    @SerializedName("AUDIO") AUDIO,
    @SerializedName("DOCUMENT") DOCUMENT,
    @SerializedName("CALL") CALL,
    @SerializedName("GIF") GIF
}
