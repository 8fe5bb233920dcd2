/*
 * User roles, which Gson serializes under strings identical to the constant names.
 */
package com.dorleto.app.data.model

import com.google.gson.annotations.SerializedName

enum class Role {
    @SerializedName("ROLE_USER") ROLE_USER,
    @SerializedName("ROLE_ORG_ADMIN") ROLE_ORG_ADMIN,
    @SerializedName("ROLE_MODERATOR") ROLE_MODERATOR,
    @SerializedName("ROLE_ADMIN") ROLE_ADMIN
}
