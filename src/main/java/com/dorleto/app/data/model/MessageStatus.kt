/*
 * Lists the delivery states of a message; with Gson, each constant is written and read as its
 * uppercase name.
 */
package com.dorleto.app.data.model

import com.google.gson.annotations.SerializedName

// ==================== Message Types ====================
enum class MessageStatus {
    @SerializedName("SENT")      SENT,
    @SerializedName("DELIVERED") DELIVERED,
    @SerializedName("READ")      READ
}
