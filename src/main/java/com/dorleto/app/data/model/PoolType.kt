/*
 * Names the two pools, GLOBAL and ORGANIZATION, under matching JSON names.
 */
package com.dorleto.app.data.model

import com.google.gson.annotations.SerializedName

enum class PoolType {
    @SerializedName("GLOBAL") GLOBAL,
    @SerializedName("ORGANIZATION") ORGANIZATION
}
