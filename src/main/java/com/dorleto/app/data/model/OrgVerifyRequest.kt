package com.dorleto.app.data.model

// ==================== Organization ====================
data class OrgVerifyRequest(
    val organizationId: String,
    val rollNumber: String,
    val institutionalEmail: String? = null
)
