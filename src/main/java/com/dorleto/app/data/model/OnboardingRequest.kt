package com.dorleto.app.data.model

// ==================== Onboarding ====================
data class OnboardingRequest(
    val gender: String,
    val customUsername: String? = null
)
