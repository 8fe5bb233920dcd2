package com.dorleto.app.core.util

import android.content.Context

object AvatarDelivery {
    /**
     * URL for showing an avatar at full size, or null when AvatarHelper takes it for no real
     * avatar. An http(s) URL gets the version as a "v" query parameter, so a new upload is not
     * served from an image cache; data URIs and other values come back trimmed.
     */
    fun fullUrl(context: Context, avatarUrl: String?, version: Long?): String? {
        if (!AvatarHelper.isRealAvatar(avatarUrl)) return null
        val url = avatarUrl!!.trim()
        if (version == null || !url.startsWith("http", ignoreCase = true)) return url
        return url + (if (url.contains("?")) "&" else "?") + "v=$version"
    }
}
