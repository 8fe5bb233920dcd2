/*
 * Generic envelope: integer status, optional message, and an optional payload of type T.
 */
package com.dorleto.app.data.model

data class ApiResponse<T>(
    val status: Int,
    val message: String? = null,
    val data: T? = null
)
