/*
 * Request body naming the pool type for a match, with an optional organization id.
 */
package com.dorleto.app.data.model

data class StartMatchRequest(
    val poolType: String,
    val organizationId: String? = null
)
