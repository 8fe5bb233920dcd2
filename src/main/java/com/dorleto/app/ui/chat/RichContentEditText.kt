/*
 * Lets the keyboard commit images such as GIFs and stickers into a text field.
 * onCreateInputConnection lists four image MIME types and wraps the connection, so committed
 * content reaches the listener stored by setOnCommitContentListener. Set the listener before
 * content arrives; until then every commit is reported as not handled.
 */
package com.dorleto.app.ui.chat

import android.content.Context
import android.net.Uri
import android.os.Build
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat

/** EditText that also takes content the keyboard commits (GIFs, stickers) and hands its uri and MIME type to a listener. */
class RichContentEditText(context: Context) : EditText(context) {
    /**
     * Returns whether the content was taken; that answer goes back to the keyboard.
     */
    private var onCommitContent: ((Uri, String) -> Boolean)? = null

    fun setOnCommitContentListener(listener: (Uri, String) -> Boolean) {
        onCommitContent = listener
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        val connection = super.onCreateInputConnection(outAttrs) ?: return null
        // Keyboards that follow the commit-content API only offer content whose type is listed in
        // outAttrs.
        EditorInfoCompat.setContentMimeTypes(outAttrs, arrayOf("image/gif", "image/png", "image/webp", "image/jpeg"))
        // On API 25 and up, when the keyboard grants read access, that access is requested before
        // the listener runs.
        return InputConnectionCompat.createWrapper(connection, outAttrs) { info, flags, _ ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION != 0) {
                // If the permission can't be obtained, the commit is refused rather than handing
                // on a uri the listener may not be able to open.
                try { info.requestPermission() } catch (e: Exception) { return@createWrapper false }
            }
            // Only the description's first MIME type is passed on. A null listener gives false.
            onCommitContent?.invoke(info.contentUri, info.description.getMimeType(0)) ?: false
        }
    }
}
