package com.dorleto.app.ui.main

/**
 * All fields may be null; subtitle defaults to null when omitted.
 */
data class AvatarViewData(
  val avatarUrl: String?,
  val username: String?,
  val subtitle: String? = null,
)
