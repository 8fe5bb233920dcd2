package com.dorleto.app.ui.main

import androidx.compose.foundation.pager.PagerState

/**
 * Reordering MainTab entries changes the page each tab scrolls to.
 */
internal suspend fun PagerState.scrollToTab(tab: MainTab) {
    // Pager composable state uses integer page index; the tab's ordinal is its page
    animateScrollToPage(tab.ordinal)
}
