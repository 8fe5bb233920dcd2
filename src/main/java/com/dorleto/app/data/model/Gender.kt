/*
 * Gender values, each serialized by Gson under its own uppercase name.
 */
package com.dorleto.app.data.model

import com.google.gson.annotations.SerializedName

enum class Gender {
    @SerializedName("MALE") MALE,
    @SerializedName("FEMALE") FEMALE,
    @SerializedName("UNSPECIFIED") UNSPECIFIED
}
