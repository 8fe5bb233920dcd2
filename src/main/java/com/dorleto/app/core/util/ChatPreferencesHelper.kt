/*
 * Stores per-user aliases, pinned chat ids, per-chat muted ids and a global mute flag in three
 * SharedPreferences files, and mirrors each one in a StateFlow that observers can collect. The
 * single instance comes from getInstance and loads every stored value once, at construction. After
 * that, the flows act as the in-memory copy and every setter writes to both the preferences and
 * the matching flow. Each toggle method reads the flow, inverts the value, hands it to the
 * matching setter and returns the new state.
 */
package com.dorleto.app.core.util

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Reactive, persistent storage helper for Chat preferences:
 * 1. Custom user aliases
 * 2. Pinned conversations
 * 3. Mute state for individual chats and all notifications
 *
 * State is persisted in SharedPreferences and exposed as StateFlows for UI updates.
 */
class ChatPreferencesHelper private constructor(context: Context) {

    private val aliasPrefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("strangle_user_aliases", Context.MODE_PRIVATE)

    private val pinPrefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("strangle_pinned_chats", Context.MODE_PRIVATE)

    private val notificationPrefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("strangle_notification_prefs", Context.MODE_PRIVATE)

    // Reactive state flows exposed to observers
    private val _aliases = MutableStateFlow<Map<String, String>>(emptyMap())
    val aliases: StateFlow<Map<String, String>> = _aliases.asStateFlow()

    private val _pinnedChatIds = MutableStateFlow<Set<String>>(emptySet())
    val pinnedChatIds: StateFlow<Set<String>> = _pinnedChatIds.asStateFlow()

    private val _isMuteAllNotifications = MutableStateFlow<Boolean>(false)
    val isMuteAllNotifications: StateFlow<Boolean> = _isMuteAllNotifications.asStateFlow()

    private val _mutedChatIds = MutableStateFlow<Set<String>>(emptySet())
    val mutedChatIds: StateFlow<Set<String>> = _mutedChatIds.asStateFlow()

    init {
        loadAll()
    }

    private fun loadAll() {
        // Load Aliases
        val allAliases = aliasPrefs.all.filterValues { it is String && it.isNotBlank() }.mapValues { it.value as String }
        // Only non-blank String values are kept, so a blank entry or one of any other type stored
        // in the alias file never reaches the flow.
        _aliases.value = allAliases

        // Load Pinned IDs
        val pinnedStrings = pinPrefs.getStringSet("pinned_user_ids", emptySet()) ?: emptySet()
        // toSet gives the flow its own set rather than the instance that getStringSet returned.
        _pinnedChatIds.value = pinnedStrings.toSet()

        // Load Mute All
        _isMuteAllNotifications.value = notificationPrefs.getBoolean("key_mute_all_notifications", false)

        // Load Muted
        val mutedStrings = notificationPrefs.getStringSet("key_muted_chat_ids", emptySet()) ?: emptySet()
        _mutedChatIds.value = mutedStrings.toSet()
    }

    // --- Custom Aliases ---

    fun getAlias(userId: String): String? {
        // A key missing from the map falls through to a direct read of the preferences.
        return _aliases.value[userId] ?: aliasPrefs.getString(userId, null)
    }

    fun setAlias(userId: String, alias: String?) {
        // Trimming happens before the blank check, so "  " removes the alias and " Sam " is stored
        // as "Sam".
        val clean = alias?.trim()
        if (clean.isNullOrBlank()) {
            aliasPrefs.edit().remove(userId).apply()
            _aliases.value = _aliases.value - userId
        } else {
            aliasPrefs.edit().putString(userId, clean).apply()
            // StateFlow compares values by equality, so setting an alias to the same value it
            // already has emits nothing.
            _aliases.value = _aliases.value + (userId to clean)
        }
    }

    fun clearAlias(userId: String) {
        setAlias(userId, null)
    }

    // --- Pinned Conversations ---

    fun isPinned(userId: String): Boolean {
        return userId in _pinnedChatIds.value
    }

    fun setPinned(userId: String, pinned: Boolean) {
        // The current set is copied rather than mutated, so the set observers already hold never
        // changes under them.
        val current = _pinnedChatIds.value.toMutableSet()
        if (pinned) {
            current.add(userId)
        } else {
            current.remove(userId)
        }
        // apply writes to disk asynchronously, while the flow on the next line updates
        // immediately.
        pinPrefs.edit().putStringSet("pinned_user_ids", current).apply()
        _pinnedChatIds.value = current
    }

    fun togglePin(userId: String): Boolean {
        // If "u1" is pinned, newState is false, setPinned removes it, and the method returns
        // false.
        val newState = !isPinned(userId)
        setPinned(userId, newState)
        return newState
    }

    // --- Notifications / Mute ---

    fun isMuteAll(): Boolean {
        return _isMuteAllNotifications.value
    }

    fun setMuteAll(muted: Boolean) {
        // Here the flow is updated before the preferences are written, which is the reverse of the
        // order used by the set-based setters.
        _isMuteAllNotifications.value = muted
        notificationPrefs.edit().putBoolean("key_mute_all_notifications", muted).apply()
    }

    fun toggleMuteAll(): Boolean {
        val newState = !isMuteAll()
        setMuteAll(newState)
        return newState
    }

    fun isChatMuted(userId: String): Boolean {
        return userId in _mutedChatIds.value
    }

    fun setChatMuted(userId: String, muted: Boolean) {
        // This follows the same copy, edit, persist, then publish order as setPinned, but for the
        // muted-id set.
        val current = _mutedChatIds.value.toMutableSet()
        if (muted) {
            current.add(userId)
        } else {
            current.remove(userId)
        }
        notificationPrefs.edit().putStringSet("key_muted_chat_ids", current).apply()
        _mutedChatIds.value = current
    }

    fun toggleChatMuted(userId: String): Boolean {
        val newState = !isChatMuted(userId)
        setChatMuted(userId, newState)
        return newState
    }

    companion object {
        @Volatile
        private var INSTANCE: ChatPreferencesHelper? = null

        fun getInstance(context: Context): ChatPreferencesHelper {
            // The volatile read skips the lock once the instance exists. The second check inside
            // synchronized makes sure two threads racing here still create only one instance.
            return INSTANCE ?: synchronized(this) {
                // Only the first caller's context is used, and only its applicationContext.
                // Contexts passed by later callers are ignored.
                INSTANCE ?: ChatPreferencesHelper(context).also { INSTANCE = it }
            }
        }
    }
}
