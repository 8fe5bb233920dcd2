package com.dorleto.app.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dorleto.app.data.repository.ChatRepository

/** Builds the DirectChatViewModel of one chat (the screen passes it to viewModel(key = friendId, factory = ...)). */
class DirectChatViewModelFactory(
    private val friendId: String,
    private val currentUserId: String,
    private val chatRepository: ChatRepository
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        DirectChatViewModel(friendId, currentUserId, chatRepository) as T
}
