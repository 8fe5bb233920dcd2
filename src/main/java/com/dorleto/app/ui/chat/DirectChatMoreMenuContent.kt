/*
 * Builds the items of the chat header's overflow menu as a ColumnScope lambda. A local item helper
 * wraps each DropdownMenuItem so that a click first sets showMoreMenu to false and then runs that
 * item's action. Labels are picked from the values at the time the lambda runs: whether a nickname
 * is set, the mute flag, and whether the retention policy is loading or could not be fetched. The
 * three destructive items share one red label colour.
 */
package com.dorleto.app.ui.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.dorleto.app.data.model.RetentionPolicy
import com.dorleto.app.ui.theme.StrangleColors

/**
 * Items of the header's "more" menu. Each closes the menu and raises the flag of what it opens; the
 * screen owns the dialogs, and persists isChatMuted. onBack is not used by any item.
 */
internal fun DirectChatMoreMenuContent(
    customAlias: String?,
    context: Context,
    friendUsername: String,
    onBack: () -> Unit,
    colors: StrangleColors,
    showMoreMenu: MutableState<Boolean>,
    showContactInfoModal: MutableState<Boolean>,
    renameInputText: MutableState<String>,
    showRenameDialog: MutableState<Boolean>,
    isSearchMode: MutableState<Boolean>,
    isSelectionMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    isChatMuted: MutableState<Boolean>,
    isRetentionLoading: Boolean,
    isRetentionUnavailable: Boolean,
    retentionPolicy: RetentionPolicy,
    showRetentionDialog: MutableState<Boolean>,
    showRemoveFriendDialog: MutableState<Boolean>,
    showBlockDialog: MutableState<Boolean>,
    showClearChatDialog: MutableState<Boolean>
): @Composable ColumnScope.() -> Unit = {
    @Composable
    fun item(label: String, color: Color = colors.textPrimary, enabled: Boolean = true, action: () -> Unit) =
        DropdownMenuItem(text = { Text(label, color = color) }, enabled = enabled, onClick = { showMoreMenu.value = false; action() })

    item("Contact info") { showContactInfoModal.value = true }
    item("Search") { isSearchMode.value = true }
    item("Select messages") { selectedIds.value = emptySet(); isSelectionMode.value = true }
    item(if (customAlias.isNullOrBlank()) "Set nickname" else "Change nickname") {
        // The field starts from the current alias, or empty when there is none, so a change edits
        // the existing nickname instead of retyping it.
        renameInputText.value = customAlias ?: ""; showRenameDialog.value = true
    }
    item(if (isChatMuted.value) "Unmute notifications" else "Mute notifications") {
        // The toast reads the flag after the flip, so it names the new state: muting an unmuted
        // chat shows "Muted @name".
        isChatMuted.value = !isChatMuted.value
        Toast.makeText(context, if (isChatMuted.value) "Muted @$friendUsername" else "Unmuted @$friendUsername", Toast.LENGTH_SHORT).show()
    }
    item(
        when {
            // While loading or unavailable, the item is also disabled, so the retention dialog
            // never opens without a known policy to mark.
            isRetentionLoading -> "Disappearing messages: ..."
            isRetentionUnavailable -> "Disappearing messages: unavailable"
            else -> "Disappearing messages: ${retentionPolicy.displayName}"
        },
        enabled = !isRetentionLoading && !isRetentionUnavailable
    ) { showRetentionDialog.value = true }
    item("Remove friend", Color(0xFFEF4444)) { showRemoveFriendDialog.value = true }
    item("Block", Color(0xFFEF4444)) { showBlockDialog.value = true }
    item("Clear chat", Color(0xFFEF4444)) { showClearChatDialog.value = true }
}
