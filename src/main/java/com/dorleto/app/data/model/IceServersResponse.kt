package com.dorleto.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * ICE servers response from the backend.
 */
data class IceServersResponse(
    @SerializedName("iceServers")
    val iceServers: List<IceServerDto> = emptyList(),
    @SerializedName("ttl")
    val ttl: Int = 300,
    @SerializedName("source")
    val source: String? = null
)
