/*
 * Holds one campus event as a value: its organizer, date, venue, ticket and media links, audience
 * scope, and counts of views, clicks, tickets sold and revenue.
 */
package com.dorleto.app.data.model

import java.io.Serializable

/**
 * Implements java.io.Serializable, so any field added here must also be serializable; when
 * omitted, the counts default to zero, mediaType to IMAGE and targetType to GLOBAL.
 */
data class CampusEvent(
    val id: String,
    val orgId: String,
    val orgName: String,
    val title: String,
    val description: String? = null,
    val eventDate: String,
    val venue: String? = null,
    val ticketPrice: Double = 0.0,
    val ticketUrl: String? = null,
    val bannerUrl: String? = null,
    val videoUrl: String? = null,
    val mediaType: String? = "IMAGE",
    val targetType: String? = "GLOBAL",
    val viewCount: Long = 0,
    val clickCount: Long = 0,
    val ticketsSold: Long = 0,
    val totalRevenue: Double = 0.0
) : Serializable
