package com.dorleto.app

import com.dorleto.app.data.model.MatchSession
import com.dorleto.app.data.model.UserProfile
import com.dorleto.app.ui.main.MainTab

/**
 * Top-level screens of the app.
 */
sealed class Screen {
    object Splash : Screen()
    object Auth : Screen()
    /**
     * The user defaults to null, so GenderSelect can be created without a profile.
     */
    data class GenderSelect(val user: UserProfile? = null) : Screen()
    /**
     * Main opens on MainTab.HOME unless another tab is given. Each request is a screen of its own, so
     * the tab it names opens even while Main shows another.
     */
    class Main(val initialTab: MainTab = MainTab.HOME) : Screen()
    data class Chat(val friendId: String, val friendUsername: String) : Screen()
    data class Call(val session: MatchSession) : Screen()
    object Settings : Screen()
}
