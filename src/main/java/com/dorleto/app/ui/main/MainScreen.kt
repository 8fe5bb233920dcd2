/*
 * Hosts the signed-in screen: a Scaffold with a top bar and bottom navigation around a
 * HorizontalPager of the MainTab entries, plus a full-screen avatar viewer drawn above it. Page
 * index equals tab ordinal, so bottom-bar taps, menu choices and swipes all move the same
 * pagerState. viewingAvatarUser is one state shared with the chats and search tabs: setting it
 * opens AvatarViewer, clearing it closes it. A lifecycle observer reloads data on each resume, and
 * an effect calls onCall whenever matchStatus becomes Matched.
 */
package com.dorleto.app.ui.main

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import com.dorleto.app.R
import com.dorleto.app.core.util.AvatarHelper
import com.dorleto.app.data.model.MatchSession
import com.dorleto.app.data.repository.AuthRepository
import com.dorleto.app.data.repository.ChatRepository
import com.dorleto.app.data.repository.MatchStatus
import com.dorleto.app.data.repository.MatchingRepository
import com.dorleto.app.ui.theme.LocalStrangleColors
import com.dorleto.app.ui.theme.strangleCyan
import kotlinx.coroutines.launch

/**
 * The signed-in home: top bar with its menu, the four tabs (bottom bar and swipe), and the avatar
 * viewer over them. Main data is reloaded on every resume; a match turning Matched calls onCall.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    authRepository: AuthRepository,
    matchingRepository: MatchingRepository,
    chatRepository: ChatRepository,
    initialTab: MainTab,
    onCall: (MatchSession) -> Unit,
    onChat: (String, String) -> Unit,
    onSettings: () -> Unit,
) {
    val colors = LocalStrangleColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Page count is MainTab.entries.size and the start page is the requested tab's ordinal. The
    // pager content maps pages back with MainTab.entries[page], so entry order is the page order.
    val pagerState = rememberPagerState(initialPage = initialTab.ordinal) { MainTab.entries.size }
    // A tab asked for later (a marketing notification) while this screen shows
    LaunchedEffect(initialTab) { pagerState.scrollToTab(initialTab) }
    // Held here rather than in a tab, so the viewer can cover the whole screen, bars included.
    val viewingAvatarUser = remember { mutableStateOf<AvatarViewData?>(null) }
    // Feeds the CHATS badge only.
    val unreadCount by chatRepository.unreadCount.collectAsState()
    val matchStatus by matchingRepository.matchStatus.collectAsState()

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer.
    DisposableEffect(lifecycleOwner) {
        // An observer added while the screen is already resumed is brought up to that state, so a
        // load also runs on entry. Loads run in the screen's coroutine scope, which is cancelled
        // when the screen leaves composition.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) scope.launch { mainScreenObserverLoad(chatRepository, matchingRepository) }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The effect block must end with a DisposableEffectResult; here MainScreenDisposable
        // builds it from the owner and observer.
        MainScreenDisposable(lifecycleOwner, observer)
    }
    // Keyed on matchStatus, so onCall runs on each change into Matched, not on every
    // recomposition. A new Matched value that is equal to the previous one does not restart the
    // effect.
    LaunchedEffect(matchStatus) {
        (matchStatus as? MatchStatus.Matched)?.let { onCall(it.session) }
    }

    // A Box lets the avatar viewer be stacked over the whole Scaffold.
    Box(Modifier.fillMaxSize()) {
        Scaffold(
            containerColor = colors.canvas,
            topBar = {
                TopAppBar(
                    title = { Text(stringResource(R.string.app_name), fontWeight = FontWeight.Bold) },
                    actions = {
                        TopAppBarActions(
                            colors = colors,
                            context = context,
                            onTabSelected = { tab -> scope.launch { pagerState.scrollToTab(tab) } },
                            onLogout = { authRepository.logout() },
                        )
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.surface, titleContentColor = colors.textPrimary),
                )
            },
            bottomBar = {
                NavigationBar(containerColor = colors.bottomBar) {
                    // selected is derived from currentPage, so a swipe moves the highlight too.
                    // The badge appears only on CHATS and only while unreadCount is above zero.
                    MainTab.entries.forEach { tab ->
                        NavigationBarItem(
                            selected = pagerState.currentPage == tab.ordinal,
                            onClick = { scope.launch { pagerState.scrollToTab(tab) } },
                            icon = {
                                BadgedBox(badge = { if (tab == MainTab.CHATS && unreadCount > 0) Badge { Text("$unreadCount") } }) {
                                    // The label below the icon already names the tab.
                                    Icon(tab.icon, contentDescription = null)
                                }
                            },
                            label = { Text(tab.title) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = tab.selectedAccent,
                                selectedTextColor = tab.selectedAccent,
                                unselectedIconColor = colors.textSecondary,
                                unselectedTextColor = colors.textSecondary,
                            ),
                        )
                    }
                }
            },
        ) { padding ->
            HorizontalPager(state = pagerState, modifier = Modifier.padding(padding).fillMaxSize()) { page ->
                when (MainTab.entries[page]) {
                    // Each tab receives only the repositories and callbacks it uses; CHATS and
                    // SEARCH also get the shared viewer state and onChat.
                    MainTab.HOME -> HomeTab(matchingRepository, colors)
                    MainTab.CHATS -> ChatsTab(chatRepository, colors, context, scope, viewingAvatarUser, onChat)
                    MainTab.SEARCH -> SearchTab(authRepository, chatRepository, colors, context, scope, viewingAvatarUser, onChat)
                    MainTab.PROFILE -> ProfileTab(authRepository, matchingRepository, colors, onSettings)
                }
            }
        }
        // Drawn last in the Box so it sits above the Scaffold; dismissing clears the shared state,
        // which removes the viewer.
        viewingAvatarUser.value?.let { AvatarViewer(it, onDismiss = { viewingAvatarUser.value = null }) }
    }
}

// The avatar enlarged over the screen with the name, a verified mark and the line under it; a tap
// anywhere or back closes it.
@Composable
private fun AvatarViewer(data: AvatarViewData, onDismiss: () -> Unit) {
    // Composed only while the viewer shows, so back closes the viewer instead of leaving the
    // screen.
    BackHandler(onBack = onDismiss)
    // Dims everything behind it with 85% black. A tap anywhere dismisses, since none of the
    // children handle clicks.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.85f)).clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The high-resolution model is remembered per url, so recomposition doesn't rebuild
            // it.
            AsyncImage(
                model = remember(data.url) { AvatarHelper.resolveAvatarModel(data.url, highRes = true) },
                contentDescription = data.username,
                modifier = Modifier.size(280.dp).clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null username shows as an empty name.
                Text(data.username.orEmpty(), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                if (data.isVerified) {
                    Spacer(Modifier.width(6.dp))
                    Icon(Icons.Filled.Verified, contentDescription = "Verified", tint = strangleCyan, modifier = Modifier.size(20.dp))
                }
            }
            // The line under the name appears only when orgName is set.
            data.orgName?.let { Text(it, color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp) }
        }
    }
}
