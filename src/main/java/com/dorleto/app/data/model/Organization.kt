/*
 * Holds an organization's identity, domain, verification and member count as an immutable,
 * Serializable value.
 */
package com.dorleto.app.data.model

import java.io.Serializable

data class Organization(
    val id: String,
    val name: String,
    val domain: String,
    val description: String? = null,
    val logoUrl: String? = null,
    val isVerified: Boolean = false,
    val memberCount: Long = 0,
    val createdAt: String? = null
) : Serializable
