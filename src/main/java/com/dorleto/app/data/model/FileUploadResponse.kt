/*
 * Carries an uploaded file's URL, name, size and media type.
 */
package com.dorleto.app.data.model

data class FileUploadResponse(
    val fileUrl: String,
    val fileName: String,
    val fileSize: Long,
    val mediaType: String
)
