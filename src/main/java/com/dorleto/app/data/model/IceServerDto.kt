package com.dorleto.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * ICE server configuration; [urls] may hold a single URL string or a list of them.
 */
data class IceServerDto(
    @SerializedName("urls")
    val urls: Any? = null,
    @SerializedName("username")
    val username: String? = null,
    @SerializedName("credential")
    val credential: String? = null
) {
    /**
     * Returns urls as a list whether it holds one string or several. Non-string list entries are
     * dropped, and null or any other type gives an empty list.
     */
    val urlsList: List<String> get() = when (urls) {
        is List<*> -> urls.filterIsInstance<String>()
        is String -> listOf(urls)
        else -> emptyList()
    }
}
