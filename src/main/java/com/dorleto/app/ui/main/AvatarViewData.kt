package com.dorleto.app.ui.main

/**
 * url and username may be null; orgName (the line under the name) defaults to null when omitted.
 */
data class AvatarViewData(
  val url: String?,
  val username: String?,
  val orgName: String? = null,
  val isVerified: Boolean = false,
  val uploadedAt: Long? = null,
)
