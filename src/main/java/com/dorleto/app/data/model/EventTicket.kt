/*
 * Ties one event to the amount paid and its ticket code.
 */
package com.dorleto.app.data.model

import java.io.Serializable

data class EventTicket(
    val id: String,
    val event: CampusEvent,
    val amountPaid: Double,
    val ticketCode: String
) : Serializable
