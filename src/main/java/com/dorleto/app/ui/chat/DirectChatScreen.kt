/*
 * Shows one direct conversation: a header, a list of message rows drawn bottom-up, the input bar
 * with its emoji and attachment panels, a full-screen review of picked media, and the menus,
 * dialogs and viewers the rows open. Repository flows for incoming, edited, deleted and view-once
 * events are each collected in an effect and folded into the view model's list, as are the
 * screen's own optimistic changes. toChatItems groups messages into single and album rows, which
 * are reversed so index 0 is the newest and shown PAGE_SIZE at a time. A send adds a row with a
 * "local-" id before the repository call runs.
 */
package com.dorleto.app.ui.chat

import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.MediaController
import android.widget.Toast
import android.widget.VideoView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dorleto.app.core.call.CallState
import com.dorleto.app.core.call.DirectCallController
import com.dorleto.app.core.notification.NotificationHelper
import com.dorleto.app.core.util.ChatPreferencesHelper
import com.dorleto.app.core.util.EnlargedAvatarDialog
import com.dorleto.app.core.util.StrangleUserAvatar
import com.dorleto.app.data.model.ChatMessage
import com.dorleto.app.data.model.MediaType
import com.dorleto.app.data.model.MessageStatus
import com.dorleto.app.data.model.RetentionPolicy
import com.dorleto.app.data.model.UserProfile
import com.dorleto.app.data.repository.ChatRepository
import com.dorleto.app.ui.theme.LocalStrangleColors
import com.dorleto.app.ui.theme.StrangleAmber
import com.dorleto.app.ui.theme.StrangleColors
import com.dorleto.app.ui.theme.StrangleCyan
import com.dorleto.app.ui.theme.StrangleCyanDeep
import com.dorleto.app.ui.theme.StrangleMagenta
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.math.roundToInt

/** Clusters shown at first, and added each time the list is scrolled to its oldest shown row. */
private const val PAGE_SIZE = 20

/**
 * One conversation with a friend. The view model holds the messages; the handlers and functions
 * beside this file read and write them through [ViewModelMessages], and keep the rest of their
 * state in the holders created here.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun DirectChatScreen(
    friendId: String,
    friendUsername: String,
    currentUserId: String,
    currentUser: UserProfile?,
    chatRepository: ChatRepository,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val colors = LocalStrangleColors.current
    val scope = rememberCoroutineScope()
    // The key ties the view model to this user and friend pair, so opening another friend's chat
    // gets its own view model instead of the previous chat's list.
    val viewModel: DirectChatViewModel = viewModel(key = "$currentUserId/$friendId", factory = DirectChatViewModelFactory(friendId, currentUserId, chatRepository))
    val uiState by viewModel.uiState.collectAsState()
    // Keyed on the view model, so every handler writes into the view model this screen currently
    // shows.
    val messages = remember(viewModel) { ViewModelMessages(viewModel) }
    val listState = rememberLazyListState()

    // ── Friend ──
    val prefs = remember { ChatPreferencesHelper.getInstance(context) }
    val aliases by prefs.aliases.collectAsState()
    // Null when no nickname is stored for this friend.
    val customAlias = aliases[friendId]
    val connections by chatRepository.connections.collectAsState()
    // Null until loadConnections has put this friend into connections, or if the friend is not
    // among them; the passed username is shown meanwhile.
    val friend = connections.find { it.friend.id == friendId }?.friend
    val currentFriendUsername = remember { mutableStateOf(friendUsername) }
    val friendAvatarUrl = remember { mutableStateOf<String?>(null) }
    // Copied into local state rather than read from friend, so profile-update events collected
    // below can change name and avatar; a new friend value overwrites them again.
    LaunchedEffect(friend) { friend?.let { currentFriendUsername.value = it.username; friendAvatarUrl.value = it.avatarUrl } }
    // A blank alias falls back as well: an alias of spaces shows the username.
    val displayName = customAlias?.takeIf { it.isNotBlank() } ?: currentFriendUsername.value
    val isFriendOnline = remember { mutableStateOf(false) }
    val friendLastSeen = remember { mutableStateOf<String?>(null) }
    val isFriendTyping = remember { mutableStateOf(false) }
    // Read from preferences once at first composition; the effect below writes every value back,
    // its first run writing the same value again.
    val isChatMuted = remember { mutableStateOf(prefs.isChatMuted(friendId)) }
    LaunchedEffect(isChatMuted.value) { prefs.setChatMuted(friendId, isChatMuted.value) }

    // ── Screen state ──
    val textInput = remember { mutableStateOf("") }
    val replyToMessage = remember { mutableStateOf<ChatMessage?>(null) }
    val editingMessage = remember { mutableStateOf<ChatMessage?>(null) }
    val contextMenuMessage = remember { mutableStateOf<ChatMessage?>(null) }
    val showDeleteDialogFor = remember { mutableStateOf<ChatMessage?>(null) }
    val isSelectionMode = remember { mutableStateOf(false) }
    val selectedIds = remember { mutableStateOf(emptySet<String>()) }
    val messagesToForward = remember { mutableStateOf(emptyList<ChatMessage>()) }
    val showForwardModal = remember { mutableStateOf(false) }
    val showBatchDeleteConfirm = remember { mutableStateOf(false) }
    val isSearchMode = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    val searchMatchIndex = remember { mutableStateOf(0) }
    val showMoreMenu = remember { mutableStateOf(false) }
    val showContactInfoModal = remember { mutableStateOf(false) }
    val showEnlargedAvatar = remember { mutableStateOf(false) }
    val renameInputText = remember { mutableStateOf("") }
    val showRenameDialog = remember { mutableStateOf(false) }
    val showRetentionDialog = remember { mutableStateOf(false) }
    val showRemoveFriendDialog = remember { mutableStateOf(false) }
    val showBlockDialog = remember { mutableStateOf(false) }
    val showClearChatDialog = remember { mutableStateOf(false) }
    val showEmojiPicker = remember { mutableStateOf(false) }
    val showAttachmentSheet = remember { mutableStateOf(false) }
    val pendingMediaList = remember { mutableStateOf(emptyList<PendingMediaItem>()) }
    val isPendingViewOnce = remember { mutableStateOf(false) }
    val activePendingIndex = remember { mutableIntStateOf(0) }
    val captionText = remember { mutableStateOf("") }
    val isUploadingMedia = remember { mutableStateOf(false) }
    val lightboxMediaUrl = remember { mutableStateOf<String?>(null) }
    val lightboxAlbumMessages = remember { mutableStateOf<List<ChatMessage>?>(null) }
    val lightboxCurrentIndex = remember { mutableIntStateOf(0) }
    val fullscreenVideoUrl = remember { mutableStateOf<String?>(null) }
    val viewOnceModalMessage = remember { mutableStateOf<ChatMessage?>(null) }
    val activePreviewMessageId = remember { mutableStateOf<String?>(null) }
    val unreadDividerMessageId = remember { mutableStateOf<String?>(null) }
    val unreadDividerCount = remember { mutableIntStateOf(0) }
    val unreadScrolledUpCount = remember { mutableIntStateOf(0) }
    val visibleMessageCount = remember { mutableIntStateOf(PAGE_SIZE) }
    // Time of the last typing signal; starting at 0 lets the first keystroke always send one.
    var lastTypingSentAt by remember { mutableLongStateOf(0L) }
    // Guards the one-time unread scan once the history has loaded.
    var unreadChecked by remember { mutableStateOf(false) }
    // Set only by onStartCall, so only calls started from this screen leave a log row.
    var callStartedHere by remember { mutableStateOf(false) }
    // Remembers whether the outgoing call ever reached CONNECTED, which decides COMPLETED or
    // MISSED when it ends.
    var callConnected by remember { mutableStateOf(false) }

    // Each viewer below shows while its own field is non-null, so clearing all five closes
    // whichever one is open.
    val closePreview = {
        lightboxMediaUrl.value = null; lightboxAlbumMessages.value = null
        fullscreenVideoUrl.value = null; viewOnceModalMessage.value = null; activePreviewMessageId.value = null
    }

    // ── List ──
    val reversedClusters = remember(uiState.messages) { toChatItems(uiState.messages.distinctBy { it.id }).reversed() }
    // Only the newest rows are shown: with 45 rows and a count of 20, indices 0 to 19.
    val displayedClusters = reversedClusters.take(visibleMessageCount.intValue)
    // Match indices point into all rows, not just the shown ones, so the search effect can grow
    // the page to reach an older match; deleted messages never match.
    val searchMatches = remember(reversedClusters, searchQuery.value, isSearchMode.value) {
        val q = searchQuery.value.trim()
        if (!isSearchMode.value || q.isEmpty()) emptyList()
        else reversedClusters.indices.filter { i -> reversedClusters[i].messages().any { !it.isDeleted && it.content.contains(q, ignoreCase = true) } }
    }
    // Keeps the index valid when the match list shrinks: index 5 with 3 matches becomes 2, and
    // with none it becomes 0, where getOrNull finds nothing.
    val clampedSearchIdx = searchMatchIndex.value.coerceIn(0, maxOf(0, searchMatches.size - 1))
    // Under reverseLayout index 0 is the newest row at the bottom; being scrolled up to 20 px from
    // it still counts as the bottom.
    val isAtBottom by remember { derivedStateOf { listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset <= 20 } }
    // Lets the long-running paging collector read the current row count without restarting.
    val totalClusters by rememberUpdatedState(reversedClusters.size)
    // A new newest row shows at once when the list is at its newest, or is one's own: the keyed list would keep the old row in view.
    val newest = reversedClusters.firstOrNull()?.messages()?.first()
    // The block runs during composition each time the newest id changes, and once at first
    // composition.
    remember(newest?.id) { if (isAtBottom || newest?.senderId == currentUserId) listState.requestScrollToItem(0) }

    // ── Actions ──
    val onSendMessage: (String, String?, MediaType?, String?, Long?, Boolean, String?, String?, String?) -> Unit =
        { text, media, type, name, size, viewOnce, replyId, replyName, replyText ->
            val tempId = "local-${UUID.randomUUID()}"
            messages.value = messages.value + ChatMessage(
                tempId, uiState.conversationId, currentUserId, friendId, text, mediaUrl = media, mediaType = type,
                fileName = name, fileSize = size, sentAt = utcFormat().format(Date()) + "Z", replyToContent = replyText,
                replyToSenderName = replyName, replyToMessageId = replyId, isViewOnce = viewOnce
            )
            scope.launch { sendDirectMessage(chatRepository, friendId, text, media, type, name, size, replyId, replyName, replyText, viewOnce, messages, tempId) }
        }
    // The row changes at once and is marked edited; the repository call follows on the screen's
    // scope.
    val onEditMessage: (String, String) -> Unit = { id, text ->
        messages.value = messages.value.map { if (it.id == id) it.copy(content = text, isEdited = true) else it }
        scope.launch { editDirectMessage(chatRepository, friendId, id, text) }
    }
    // The row stays in place with content and media blanked, so it renders as "This message was
    // deleted"; used for remote deletions and for delete for everyone.
    val markDeleted: (String) -> Unit = { id ->
        messages.value = messages.value.map {
            if (it.id == id) it.copy(isDeleted = true, content = "", mediaUrl = null, mediaType = null, fileName = null) else it
        }
    }
    // Unlike markDeleted, the row disappears from the local list entirely before the repository is
    // told.
    val deleteForMe: (ChatMessage) -> Unit = { msg ->
        messages.value = messages.value.filter { it.id != msg.id }
        scope.launch { deleteDirectMessageForMe(chatRepository, msg.id) }
    }
    // The back end keeps no reactions, so they live in this list only; the same emoji again takes it back.
    val onReactionAdded: (String, String) -> Unit = { id, emoji ->
        messages.value = messages.value.map {
            // The same emoji toggles: with reactions holding only 👍, adding 👍 leaves none, while
            // adding ❤️ gives 👍 and ❤️; a null list counts as empty.
            if (it.id != id) it else it.copy(reactions = it.reactions.orEmpty().let { r -> if (emoji in r) r - emoji else r + emoji })
        }
    }
    // Setting callStartedHere first lets the call-state effect below log this call when the
    // controller returns to IDLE; a voice call is sent as "AUDIO", anything else as "VIDEO".
    val onStartCall: (Boolean) -> Unit = { isVoice ->
        callStartedHere = true
        DirectCallController.startOutgoingCall(friendId, currentFriendUsername.value, if (isVoice) "AUDIO" else "VIDEO")
    }

    // ── Pickers ──
    fun addPending(uris: List<Uri>, type: MediaType) {
        // Appends rather than replaces, so the add-more tile can extend a selection already under
        // review.
        pendingMediaList.value = pendingMediaList.value + uris.map { uri ->
            val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
            // The name comes from the provider's display name, else the URI's last path segment,
            // else an empty string.
            PendingMediaItem(uri = uri, mediaType = type, name = name ?: uri.lastPathSegment ?: "")
        }
    }
    // Each picker allows several items; their type comes from the launcher used, not from the
    // files, and an empty result appends nothing.
    val imagePickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { addPending(it, MediaType.IMAGE) }
    val videoPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { addPending(it, MediaType.VIDEO) }
    val documentPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { addPending(it, MediaType.DOCUMENT) }
    // A camera photo exists only as a bitmap, which sendPendingMedia saves to a file before uploading.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap != null) {
            // Replaces any pending items with this single photo and starts the upload at once,
            // without waiting for the review screen's send button.
            pendingMediaList.value = listOf(PendingMediaItem(bitmap = bitmap, mediaType = MediaType.IMAGE, name = "camera.jpg"))
            scope.launch {
                sendPendingMedia(context, chatRepository, onSendMessage, isUploadingMedia, pendingMediaList, replyToMessage,
                    captionText, isPendingViewOnce, currentUserId, currentFriendUsername.value, activePendingIndex)
            }
        }
    }

    // ── Effects ──
    DisposableEffect(friendId) {
        // Marks this friend's chat as the open one and removes their notifications already shown;
        // the returned disposable runs when friendId changes or the screen leaves.
        NotificationHelper.activeChatFriendId = friendId
        NotificationHelper.cancelChatNotificationsForFriend(context, friendId)
        ActiveChatDisposable(friendId)
    }
    // The view model keeps the live rows: what was read while the chat was open is not unread when it opens again.
    DisposableEffect(viewModel) {
        // Skipped while arrivals seen out of view are still counted, so those messages stay
        // unread.
        onDispose { if (unreadScrolledUpCount.intValue == 0) messages.value = messages.value.map { if (it.senderId == friendId) it.copy(status = MessageStatus.READ) else it } }
    }
    // Fills connections, from which friend and the forward targets are read.
    LaunchedEffect(Unit) { chatRepository.loadConnections() }
    LaunchedEffect(viewModel) { chatRepository.isConnected.collect(ConnectionResyncCollector(viewModel)) }
    LaunchedEffect(Unit) {
        // Listens before it asks: presence events keep nothing for late listeners.
        launch(start = CoroutineStart.UNDISPATCHED) { chatRepository.userPresenceEvents.collect { handleFriendPresence(it, friendId, isFriendOnline, friendLastSeen) } }
        // Asks for the friend's presence each time the connection comes up, including every
        // reconnect.
        chatRepository.isConnected.collect { if (it) chatRepository.checkPresence(friendId) }
    }
    LaunchedEffect(Unit) {
        chatRepository.incomingMessages.collect {
            handleIncomingMessage(it, friendId, currentUserId, listState, chatRepository, messages, unreadDividerMessageId, unreadScrolledUpCount, unreadDividerCount)
        }
    }
    // collectLatest cancels the running handleFriendTyping whenever a newer event for this friend
    // arrives, so each event restarts its handling.
    LaunchedEffect(Unit) { chatRepository.typingEvents.filter { it == friendId }.collectLatest { handleFriendTyping(it, friendId, isFriendTyping) } }
    LaunchedEffect(Unit) { chatRepository.viewOnceOpenedEvents.collect { applyOpenedMessageUpdate(it, messages) } }
    // The whole row is replaced by the edited message with the same id; an id not in the list
    // changes nothing.
    LaunchedEffect(Unit) { chatRepository.editedMessages.collect { e -> messages.value = messages.value.map { if (it.id == e.id) e else it } } }
    LaunchedEffect(Unit) { chatRepository.deletedMessageIds.collect { markDeleted(it) } }
    LaunchedEffect(Unit) {
        // Only fields present in the event overwrite; a null username or avatar keeps the shown
        // one.
        chatRepository.friendProfileUpdatedEvents.collect { e ->
            if (e.userId == friendId) { e.username?.let { currentFriendUsername.value = it }; e.avatarUrl?.let { friendAvatarUrl.value = it } }
        }
    }
    // Closes the open viewer only when the expired message is the one it shows.
    LaunchedEffect(viewModel) { viewModel.expiredMessageEvent.collect { if (it == activePreviewMessageId.value) closePreview() } }
    LaunchedEffect(uiState.errorMessage) {
        // Clearing the error after the toast resets the key to null, so a later error with the
        // same text shows again.
        uiState.errorMessage?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show(); viewModel.clearErrorMessage() }
    }
    // Once the history is in: the divider goes above the first unread message, and the chat is marked read.
    LaunchedEffect(uiState.isLoading) {
        // Runs once per screen instance, the first time loading is over.
        if (!uiState.isLoading && !unreadChecked) {
            unreadChecked = true
            // The list is oldest first, so the divider lands above the oldest unread message:
            // three unread gives a divider over the first of them reading "3 unread messages".
            val unread = uiState.messages.filter { it.senderId == friendId && it.status != MessageStatus.READ }
            unread.firstOrNull()?.let { unreadDividerMessageId.value = it.id; unreadDividerCount.intValue = unread.size }
            // Called even when nothing is unread.
            chatRepository.markRead(friendId)
        }
    }
    LaunchedEffect(isAtBottom) {
        // Reaching the bottom after arrivals were counted clears the badge and marks the chat
        // read.
        if (isAtBottom && unreadScrolledUpCount.intValue > 0) { unreadScrolledUpCount.intValue = 0; chatRepository.markRead(friendId) }
    }
    // Paging: reaching the oldest shown row shows one more page.
    LaunchedEffect(listState) {
        // Under reverseLayout the last visible index is the oldest shown row: with count 20 and 45
        // rows, reaching index 19 raises the count to 40, then to min(60, 45) = 45.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index to visibleMessageCount.intValue }.collect { (last, count) ->
            if (last != null && last >= count - 1 && count < totalClusters) visibleMessageCount.intValue = minOf(count + PAGE_SIZE, totalClusters)
        }
    }
    // Reruns when the matches or the chosen match change, scrolling to that row.
    LaunchedEffect(searchMatches, clampedSearchIdx) {
        searchMatches.getOrNull(clampedSearchIdx)?.let { idx ->
            if (idx >= visibleMessageCount.intValue) visibleMessageCount.intValue = minOf(idx + PAGE_SIZE, reversedClusters.size)
            listState.animateScrollToItem(idx)
        }
    }
    // A view-once photo counts as opened as soon as its viewer shows it.
    LaunchedEffect(viewOnceModalMessage.value?.id) {
        // Keyed by id, so reopening the same message does not run this again; with the viewer
        // closed it returns at once.
        val msg = viewOnceModalMessage.value ?: return@LaunchedEffect
        // Only a received message not yet viewed is marked; one's own view-once photos and opened
        // ones are left alone.
        if (msg.senderId != currentUserId && !msg.isViewed) {
            messages.value = messages.value.map { if (it.id == msg.id) it.copy(isViewed = true) else it }
            markViewOnceOpened(chatRepository, friendId, msg.id)
        }
    }
    // A call started from this chat leaves its log row here once it is over.
    val callState by DirectCallController.callState.collectAsState()
    // Passed as the State rather than its value, so recordCallLogLocal reads the call type itself.
    val activeCallType = DirectCallController.activeCallType.collectAsState()
    LaunchedEffect(callState) {
        // Incoming calls never set callStartedHere, so they leave no log row from this screen.
        if (callState == CallState.CONNECTED && callStartedHere) callConnected = true
        if (callState == CallState.IDLE && callStartedHere) {
            callStartedHere = false
            // Duration is taken from the controller at the moment it reports IDLE.
            recordCallLogLocal(chatRepository, friendId, if (callConnected) "COMPLETED" else "MISSED",
                DirectCallController.callDurationSeconds.value, activeCallType, messages)
            // Reset so the next call from this chat starts as MISSED until it connects.
            callConnected = false
        }
    }

    // The Box layers the chat column and, above it, the full-screen pending-media review.
    Box(modifier = Modifier.fillMaxSize().background(colors.canvas)) {
        // imePadding lifts the input bar above the keyboard.
        Column(modifier = Modifier.fillMaxSize().imePadding()) {
            Surface(color = colors.surface, shadowElevation = 2.dp) {
                // The call builds the header content, and the trailing () draws it.
                DirectChatHeaderContent(
                    isSelectionMode, colors, uiState.messages, context, selectedIds, messagesToForward, showForwardModal,
                    showBatchDeleteConfirm, isSearchMode, searchMatches, clampedSearchIdx, searchQuery, searchMatchIndex, onBack,
                    onStartCall, friendAvatarUrl.value ?: "", currentFriendUsername.value, { showContactInfoModal.value = true },
                    isFriendOnline.value, displayName, isFriendTyping.value, friendLastSeen.value, customAlias, currentUser,
                    showMoreMenu, showContactInfoModal, renameInputText, showRenameDialog, isChatMuted, uiState.isRetentionLoading,
                    uiState.hasRetentionError, uiState.retentionPolicy, showRetentionDialog, showRemoveFriendDialog, showBlockDialog,
                    showClearChatDialog
                )()
            }

            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // The spinner shows only while loading with nothing to show; rows already held
                // hide it.
                if (uiState.isLoading && uiState.messages.isEmpty()) {
                    CircularProgressIndicator(color = StrangleCyan, modifier = Modifier.align(Alignment.Center))
                }
                // Empty outside search mode, so highlighted adds no styles.
                val highlight = if (isSearchMode.value) searchQuery.value.trim() else ""
                // The jump handler gets the full row list and the page count as well as the shown
                // rows.
                val onReplyJump = DirectChatReplyJumpHandler(displayedClusters, scope, reversedClusters, listState, visibleMessageCount)
                // reverseLayout draws index 0 at the bottom, matching the newest-first order.
                LazyColumn(
                    state = listState,
                    reverseLayout = true,
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Rows are keyed by their first message's id, so a row keeps its identity when
                    // newer rows are added in front of it.
                    items(
                        count = displayedClusters.size,
                        key = IndexedItemKey({ _, c -> (c as ChatItemEntry).messages().first().id }, displayedClusters)
                    ) { index ->
                        val entry = displayedClusters[index]
                        // The first message decides the row's side; an album always has one
                        // sender, as toChatItems groups only one sender's photos.
                        val first = entry.messages().first()
                        val isMine = first.senderId == currentUserId
                        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                            // The divider goes over the row holding the first unread message; for
                            // an album any of its photos counts.
                            if (entry.messages().any { it.id == unreadDividerMessageId.value }) {
                                UnreadDivider(unreadDividerCount.intValue, colors)
                            }
                            when (entry) {
                                is ChatItemEntry.Single -> {
                                    val msg = entry.message
                                    // isMatch compares this row's index with the current match;
                                    // shown rows are a prefix of all rows, so both indices agree.
                                    MessageBubble(
                                        msg = msg,
                                        isMine = isMine,
                                        isSelected = msg.id in selectedIds.value,
                                        isMatch = searchMatches.getOrNull(clampedSearchIdx) == index,
                                        highlight = highlight,
                                        colors = colors,
                                        onClick = DirectChatSelectionToggleHandler(msg.id in selectedIds.value, msg, isMine, isSelectionMode, selectedIds, viewOnceModalMessage),
                                        onLongPress = DirectChatLongPressHandler(msg, isSelectionMode, contextMenuMessage),
                                        onSwipeReply = DirectChatReplyHandler(msg, replyToMessage),
                                        onReplyJump = onReplyJump,
                                        onReaction = DirectChatReactionHandler(onReactionAdded, msg),
                                        onImageClick = DirectChatLightboxOpener(msg, lightboxMediaUrl, lightboxAlbumMessages, lightboxCurrentIndex, activePreviewMessageId),
                                        onVideoClick = DirectChatFullscreenVideoOpener(msg, fullscreenVideoUrl, activePreviewMessageId),
                                        onViewOnceClick = DirectChatViewOnceOpener(msg, viewOnceModalMessage, activePreviewMessageId)
                                    )
                                }
                                is ChatItemEntry.Album -> AlbumBubble(
                                    album = entry.messages,
                                    isMine = isMine,
                                    selectedIds = selectedIds.value,
                                    colors = colors,
                                    onCellClick = { cellIdx, msg ->
                                        if (isSelectionMode.value) DirectChatSelectionToggleHandler(msg.id in selectedIds.value, msg, isMine, isSelectionMode, selectedIds, viewOnceModalMessage)()
                                        else DirectChatAlbumLightboxOpener(lightboxMediaUrl, lightboxAlbumMessages, lightboxCurrentIndex, activePreviewMessageId)(msg.mediaUrl.orEmpty(), entry.messages, cellIdx, msg.id)
                                    },
                                    onCellLongPress = { msg -> DirectChatLongPressHandler(msg, isSelectionMode, contextMenuMessage)() }
                                )
                            }
                        }
                    }
                }
                // Shown whenever the list is away from its newest row; the count appears only when
                // arrivals were counted meanwhile.
                if (!isAtBottom) {
                    SmallFloatingActionButton(
                        onClick = { scope.launch { scrollToLatestAndMarkRead(listState, chatRepository, friendId, unreadScrolledUpCount) } },
                        containerColor = colors.card,
                        modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 6.dp)) {
                            if (unreadScrolledUpCount.intValue > 0) Text("${unreadScrolledUpCount.intValue}", color = StrangleCyan, fontSize = 12.sp)
                            Icon(Icons.Filled.KeyboardArrowDown, "Scroll to latest", tint = colors.textPrimary)
                        }
                    }
                }
            }

            // The reply bar slides in while a message is chosen as reply target.
            AnimatedVisibility(visible = replyToMessage.value != null) {
                with(DirectChatReplyPreviewSurface(replyToMessage, colors, currentUserId, currentUser, currentFriendUsername.value)) { Content() }
            }
            DirectChatInputContent(
                editingMessage = editingMessage.value,
                textInput = textInput.value,
                replyToMessage = replyToMessage.value,
                currentUserId = currentUserId,
                friendUsername = currentFriendUsername.value,
                onEditMessage = onEditMessage,
                onSendMessage = onSendMessage,
                showEmojiPicker = showEmojiPicker.value,
                showAttachmentSheet = showAttachmentSheet.value,
                setEditingMessage = { editingMessage.value = it },
                setTextInput = {
                    val now = System.currentTimeMillis()
                    if (it.isNotEmpty() && it != textInput.value && now - lastTypingSentAt > 2000) {
                        // Sent only for changed, non-empty text, at most once per 2000 ms:
                        // keystrokes 1 s and 2.5 s after a send give one more send, at 2.5 s.
                        lastTypingSentAt = now
                        chatRepository.sendTyping(friendId)
                    }
                    textInput.value = it
                },
                setShowEmojiPicker = { showEmojiPicker.value = it },
                setShowAttachmentSheet = { showAttachmentSheet.value = it },
                setReplyToMessage = { replyToMessage.value = it },
                setPendingMediaList = { pendingMediaList.value = it },
                setIsPendingViewOnce = { isPendingViewOnce.value = it },
                setActivePendingIndex = { activePendingIndex.intValue = it },
                colors = colors
            )()
            // The emoji panel sits under the input bar, shown by its flag.
            AnimatedVisibility(visible = showEmojiPicker.value) {
                with(EmojiPanelSurfaceContent(colors, onSendMessage, currentUserId, currentFriendUsername.value, replyToMessage, showEmojiPicker)) { invoke() }
            }
            AnimatedVisibility(visible = showAttachmentSheet.value) {
                with(AttachmentSurfaceContent(colors, imagePickerLauncher, videoPickerLauncher, cameraLauncher, documentPickerLauncher, showAttachmentSheet, showEmojiPicker)) { invoke() }
            }
        }

        // ── Pending media ──
        if (pendingMediaList.value.isNotEmpty()) {
            val items = pendingMediaList.value
            // Clamps the index after removals: index 3 with two items left shows item 1.
            val currentItem = items[activePendingIndex.intValue.coerceIn(0, items.size - 1)]
            Column(modifier = Modifier.fillMaxSize().background(Color.Black).statusBarsPadding().imePadding()) {
                // Discard resets list, index, caption and view-once flag together; it is disabled
                // during upload.
                IconButton(
                    onClick = { pendingMediaList.value = emptyList(); activePendingIndex.intValue = 0; captionText.value = ""; isPendingViewOnce.value = false },
                    enabled = !isUploadingMedia.value
                ) { Icon(Icons.Filled.Close, "Discard", tint = Color.White) }
                Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    when {
                        // A camera photo exists only as a bitmap, so it is checked before the
                        // type.
                        currentItem.bitmap != null -> Image(currentItem.bitmap.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                        currentItem.mediaType == MediaType.VIDEO -> VideoReadyContent(currentItem)()
                        currentItem.mediaType == MediaType.DOCUMENT -> Text("📄 ${currentItem.name}", color = Color.White, fontSize = 16.sp)
                        else -> AsyncImage(currentItem.uri, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                    }
                    // The spinner overlays the preview while the upload runs.
                    if (isUploadingMedia.value) CircularProgressIndicator(color = StrangleCyan)
                }
                LazyRow(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    itemsIndexed(items) { idx, item ->
                        Box(modifier = Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)).clickable(onClick = SetActivePendingAction(idx, activePendingIndex))) {
                            if (item.bitmap != null) Image(item.bitmap.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                            else if (item.mediaType == MediaType.IMAGE || item.mediaType == MediaType.GIF) AsyncImage(item.uri, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                            else Text(item.name, color = Color.White, fontSize = 9.sp, maxLines = 3, modifier = Modifier.background(Color(0xFF374151)).fillMaxSize().padding(4.dp))
                            // The remove badge is disabled during upload, like discard.
                            Icon(
                                Icons.Filled.Close, "Remove", tint = Color.White,
                                modifier = Modifier.align(Alignment.TopEnd).size(18.dp).background(Color.Black.copy(alpha = 0.6f), CircleShape)
                                    .clickable(enabled = !isUploadingMedia.value, onClick = RemovePendingItemAction(pendingMediaList, idx, activePendingIndex))
                            )
                        }
                    }
                    // The trailing tile adds more photos, which addPending appends.
                    item { AddMoreMediaItem(imagePickerLauncher, isUploadingMedia) }
                }
                // Builds the caption and send row for the current item, and the trailing () draws
                // it.
                PendingMediaCaptionRow(
                    currentItem, context, scope, chatRepository, onSendMessage, currentUserId, currentFriendUsername.value,
                    captionText, isUploadingMedia, isPendingViewOnce, pendingMediaList, replyToMessage, activePendingIndex
                )()
            }
        }
    }

    // ── Context menu ──
    contextMenuMessage.value?.let { msg ->
        Dialog(onDismissRequest = { contextMenuMessage.value = null }) {
            Surface(shape = RoundedCornerShape(16.dp), color = Color(0xFF1F2937)) {
                // Save and unsave go to the view model; every other choice writes the screen
                // states passed in.
                ChatContextMenu(
                    msg, msg.senderId == currentUserId, colors, context, viewModel::unsaveMessage, viewModel::saveMessage, onReactionAdded,
                    contextMenuMessage, replyToMessage, editingMessage, textInput, messagesToForward, showForwardModal,
                    isSelectionMode, selectedIds, showDeleteDialogFor
                )
            }
        }
    }

    // ── Dialogs ──
    showDeleteDialogFor.value?.let { msg ->
        AlertDialog(
            onDismissRequest = { showDeleteDialogFor.value = null },
            containerColor = colors.surface,
            title = { Text("Delete message?", color = colors.textPrimary) },
            confirmButton = {
                Column(horizontalAlignment = Alignment.End) {
                    // Delete for everyone is offered only on one's own messages not yet deleted;
                    // anything else gets delete for me only.
                    if (msg.senderId == currentUserId && !msg.isDeleted) {
                        // The dialog closes and the row is blanked before the repository call
                        // starts.
                        TextButton(onClick = {
                            showDeleteDialogFor.value = null
                            markDeleted(msg.id)
                            scope.launch { deleteMessageForEveryone(chatRepository, friendId, msg.id) }
                        }) { Text("Delete for everyone", color = Color(0xFFEF4444)) }
                    }
                    TextButton(onClick = { showDeleteDialogFor.value = null; deleteForMe(msg) }) { Text("Delete for me", color = Color(0xFFEF4444)) }
                }
            },
            dismissButton = { TextButton(onClick = { showDeleteDialogFor.value = null }) { Text("Cancel", color = colors.textSecondary) } }
        )
    }
    ConfirmDialog(showBatchDeleteConfirm, "Delete ${selectedIds.value.size} messages?", "They are removed for you only.", "Delete", colors) {
        // Each selected message goes through deleteForMe, so it leaves the local list and is
        // deleted on the server one by one; ids no longer in the list are skipped.
        uiState.messages.filter { it.id in selectedIds.value }.forEach(deleteForMe)
        selectedIds.value = emptySet(); isSelectionMode.value = false
    }
    ConfirmDialog(showRemoveFriendDialog, "Remove friend?", "@${currentFriendUsername.value} will no longer be in your friends.", "Remove", colors) {
        scope.launch {
            // A Result: success toasts and leaves the chat through onBack, failure toasts the
            // exception message.
            chatRepository.removeFriend(friendId)
                .onSuccess { Toast.makeText(context, "Removed @${currentFriendUsername.value}", Toast.LENGTH_SHORT).show(); onBack() }
                .onFailure { Toast.makeText(context, it.message, Toast.LENGTH_SHORT).show() }
        }
    }
    ConfirmDialog(showBlockDialog, "Block @${currentFriendUsername.value}?", "They can no longer message or call you.", "Block", colors) {
        scope.launch {
            chatRepository.blockUser(friendId)
                .onSuccess { Toast.makeText(context, "Blocked @${currentFriendUsername.value}", Toast.LENGTH_SHORT).show(); onBack() }
                .onFailure { Toast.makeText(context, it.message, Toast.LENGTH_SHORT).show() }
        }
    }
    ConfirmDialog(showClearChatDialog, "Clear chat?", "All messages are removed for you.", "Clear", colors) {
        scope.launch {
            // The local list empties only when the repository reports true; otherwise the messages
            // stay and a toast reports failure.
            if (chatRepository.clearConversation(friendId)) messages.value = emptyList()
            else Toast.makeText(context, "Failed to clear chat", Toast.LENGTH_SHORT).show()
        }
    }
    // Saving writes the alias to preferences; the aliases flow then changes customAlias and
    // displayName.
    if (showRenameDialog.value) {
        AlertDialog(
            onDismissRequest = { showRenameDialog.value = false },
            containerColor = colors.surface,
            title = { Text("Nickname for @${currentFriendUsername.value}", color = colors.textPrimary) },
            text = { OutlinedTextField(value = renameInputText.value, onValueChange = { renameInputText.value = it }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = { prefs.setAlias(friendId, renameInputText.value); showRenameDialog.value = false }) { Text("Save", color = StrangleCyan) }
            },
            dismissButton = { TextButton(onClick = { showRenameDialog.value = false }) { Text("Cancel", color = colors.textSecondary) } }
        )
    }
    if (showRetentionDialog.value) {
        AlertDialog(
            onDismissRequest = { showRetentionDialog.value = false },
            containerColor = colors.surface,
            title = { Text("Disappearing messages", color = colors.textPrimary) },
            text = {
                Column {
                    // One tap on a row sets the policy and closes the dialog; the radio button has
                    // no click of its own, so the row takes it.
                    RetentionPolicy.entries.forEach { policy ->
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth().clickable { viewModel.updateRetentionPolicy(policy); showRetentionDialog.value = false }
                        ) {
                            RadioButton(selected = policy == uiState.retentionPolicy, onClick = null)
                            Spacer(Modifier.width(8.dp))
                            Column(modifier = Modifier.padding(vertical = 6.dp)) {
                                Text(policy.displayName, color = colors.textPrimary, fontSize = 14.sp)
                                Text(policy.description, color = colors.textSecondary, fontSize = 11.sp)
                            }
                        }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showRetentionDialog.value = false }) { Text("Cancel", color = colors.textSecondary) } }
        )
    }
    if (showForwardModal.value) {
        // Every friend but the current one can receive the forward.
        val targets = connections.map { it.friend }.filter { it.id != friendId }
        AlertDialog(
            onDismissRequest = { showForwardModal.value = false },
            containerColor = colors.surface,
            title = { Text("Forward to", color = colors.textPrimary) },
            text = {
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                    items(targets.size) { i ->
                        val target = targets[i]
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth().clickable {
                                // The list is read before the selection is cleared, so the
                                // coroutine works on what was chosen.
                                val toSend = messagesToForward.value
                                showForwardModal.value = false; isSelectionMode.value = false; selectedIds.value = emptySet()
                                scope.launch {
                                    // all stops at the first failed send, so the messages after it
                                    // are not sent and the toast reports failure.
                                    val ok = toSend.all { m ->
                                        chatRepository.sendMessage(target.id, m.content, m.mediaUrl, m.mediaType?.name, m.fileName, m.fileSize).isSuccess
                                    }
                                    Toast.makeText(context, if (ok) "Forwarded to @${target.username}" else "Failed to forward", Toast.LENGTH_SHORT).show()
                                }
                            }.padding(vertical = 8.dp)
                        ) {
                            StrangleUserAvatar(avatarUrl = target.avatarUrl, username = target.username, size = 36.dp)
                            Spacer(Modifier.width(10.dp))
                            // A stored alias is shown, otherwise @username.
                            Text(aliases[target.id] ?: "@${target.username}", color = colors.textPrimary)
                        }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showForwardModal.value = false }) { Text("Cancel", color = colors.textSecondary) } }
        )
    }
    if (showContactInfoModal.value) {
        Dialog(onDismissRequest = { showContactInfoModal.value = false }) {
            Surface(shape = RoundedCornerShape(20.dp), color = colors.surface) {
                // The contact card gets the username state itself, not only its value.
                ContactInfoContent(
                    friendAvatarUrl.value, currentFriendUsername.value, { showEnlargedAvatar.value = true }, colors, displayName,
                    customAlias, showContactInfoModal, currentFriendUsername, isFriendOnline.value, friendLastSeen.value,
                    friend?.gender, onStartCall, renameInputText, showRenameDialog
                )()
            }
        }
    }
    if (showEnlargedAvatar.value) {
        // The second argument is the display name's first character, upper-cased; a missing avatar
        // URL is passed as empty.
        EnlargedAvatarDialog(displayName, displayName.take(1).uppercase(), friendAvatarUrl.value ?: "", {}, { showEnlargedAvatar.value = false })
    }

    // ── Openers ──
    val album = lightboxAlbumMessages.value
    // Shows only when both a URL and an album are set; the pager walks the album, not the single
    // URL.
    if (lightboxMediaUrl.value != null && album != null) {
        FullscreenDialog(closePreview) {
            // Starts at the tapped photo and has one page per album message.
            val pager = rememberPagerState(initialPage = lightboxCurrentIndex.intValue) { album.size }
            HorizontalPager(state = pager, modifier = Modifier.fillMaxSize()) { page ->
                AsyncImage(album[page].mediaUrl, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
            if (album.size > 1) {
                // The counter is 1-based: the third of five photos reads "3/5".
                Text("${pager.currentPage + 1}/${album.size}", color = Color.White, modifier = Modifier.align(Alignment.TopCenter).padding(16.dp))
            }
        }
    }
    fullscreenVideoUrl.value?.let { url ->
        FullscreenDialog(closePreview) {
            // The platform VideoView is embedded, with its own media controls.
            AndroidView(
                factory = { ctx ->
                    VideoView(ctx).apply {
                        // Anchoring the controller on the view places its controls over the video.
                        setMediaController(MediaController(ctx).also { it.setAnchorView(this) })
                        setVideoURI(Uri.parse(url))
                        // Playback starts once the video is prepared, not right after the URI is
                        // set.
                        setOnPreparedListener { start() }
                    }
                },
                modifier = Modifier.align(Alignment.Center).fillMaxWidth()
            )
        }
    }
    // Opening this viewer triggers the view-once effect above, which marks the message viewed.
    viewOnceModalMessage.value?.let { msg ->
        FullscreenDialog(closePreview) {
            AsyncImage(msg.mediaUrl, "View once photo", Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            Text("① View once", color = Color.White, modifier = Modifier.align(Alignment.TopCenter).padding(16.dp))
        }
    }
}

/** Reads and writes the view model's message list, for the handlers that take a MutableState of it. */
private class ViewModelMessages(private val viewModel: DirectChatViewModel) : MutableState<List<ChatMessage>> {
    /**
     * Reads always come from the current UI state; a write hands the whole new list to
     * updateMessagesLocally, so the next read sees whatever the view model stored.
     */
    override var value: List<ChatMessage>
        get() = viewModel.uiState.value.messages
        set(v) = viewModel.updateMessagesLocally { v }
    override fun component1() = value
    /**
     * component2 returns a setter, so destructuring yields value and writer like a plain state.
     */
    override fun component2(): (List<ChatMessage>) -> Unit = { value = it }
}

/**
 * Gives both row kinds one list view: a single row as a list of one.
 */
private fun ChatItemEntry.messages(): List<ChatMessage> = when (this) {
    is ChatItemEntry.Single -> listOf(message)
    is ChatItemEntry.Album -> messages
}

/** Photos without caption or reply can share a bubble. */
private fun isAlbumPhoto(m: ChatMessage) =
    (m.mediaType == MediaType.IMAGE || m.mediaType == MediaType.GIF) && !m.mediaUrl.isNullOrEmpty() &&
        !m.isViewOnce && !m.isDeleted && m.content.isEmpty() && m.replyToMessageId == null

/** Oldest first: photos one sender sent in the same minute, one after another, become an album. */
private fun toChatItems(messages: List<ChatMessage>): List<ChatItemEntry> {
    val items = mutableListOf<ChatItemEntry>()
    // Holds the current unbroken run of album photos.
    var run = mutableListOf<ChatMessage>()
    fun flush() {
        // A run of one photo becomes a single row; two or more become one album.
        if (run.size > 1) items += ChatItemEntry.Album(run) else run.forEach { items += ChatItemEntry.Single(it) }
        run = mutableListOf()
    }
    for (m in messages) {
        val last = run.lastOrNull()
        // Only the run's last photo is compared: sender and the first 16 characters of sentAt, the
        // minute. Photos at 10:15:59 and 10:16:01 split, and any message that cannot join an album
        // ends the run.
        if (last != null && !(isAlbumPhoto(m) && last.senderId == m.senderId && last.sentAt.take(16) == m.sentAt.take(16))) flush()
        if (isAlbumPhoto(m)) run += m else items += ChatItemEntry.Single(m)
    }
    // Adds the run still open at the end of the list.
    flush()
    return items
}

/**
 * A fresh formatter per call, since SimpleDateFormat keeps state and is not safe to share between
 * threads; Locale.US keeps the digits ASCII.
 */
private fun utcFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

/**
 * Drops what follows the seconds, parses as UTC and formats in the device zone: 14:05:00 UTC shows
 * as 16:05 two hours ahead; any parse failure gives an empty string.
 */
private fun messageTime(sentAt: String): String =
    runCatching { SimpleDateFormat("HH:mm", Locale.getDefault()).format(utcFormat().parse(sentAt.take(19))!!) }.getOrDefault("")

private fun highlighted(text: String, query: String): AnnotatedString = buildAnnotatedString {
    append(text)
    if (query.isEmpty()) return@buildAnnotatedString
    var at = text.indexOf(query, ignoreCase = true)
    while (at >= 0) {
        addStyle(SpanStyle(background = StrangleAmber.copy(alpha = 0.5f)), at, at + query.length)
        // Searching resumes after each hit, so hits never overlap: query "aa" in "aaa" styles only
        // the first two letters.
        at = text.indexOf(query, at + query.length, ignoreCase = true)
    }
}

@Composable
private fun UnreadDivider(count: Int, colors: StrangleColors) {
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        // Singular for exactly one, plural otherwise, including zero.
        Text(
            if (count == 1) "1 unread message" else "$count unread messages",
            color = StrangleCyan, fontSize = 11.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(colors.card).padding(horizontal = 10.dp, vertical = 3.dp)
        )
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MessageBubble(
    msg: ChatMessage,
    isMine: Boolean,
    isSelected: Boolean,
    isMatch: Boolean,
    highlight: String,
    colors: StrangleColors,
    onClick: () -> Unit,
    onLongPress: () -> Unit,
    onSwipeReply: () -> Unit,
    onReplyJump: (String) -> Unit,
    onReaction: (String) -> Unit,
    onImageClick: (String) -> Unit,
    onVideoClick: (String) -> Unit,
    onViewOnceClick: (ChatMessage) -> Unit
) {
    val context = LocalContext.current
    // Horizontal swipe offset of this bubble in pixels, back to 0 when the drag ends.
    var dragX by remember { mutableFloatStateOf(0f) }
    val textColor = if (isMine) Color.White else colors.textPrimary
    Column(
        horizontalAlignment = if (isMine) Alignment.End else Alignment.Start,
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isSelected) StrangleCyan.copy(alpha = 0.15f) else Color.Transparent)
            .combinedClickable(onClick = onClick, onLongClick = onLongPress)
            .pointerInput(msg.id) {
                detectHorizontalDragGestures(
                    onDragEnd = { if (dragX > 120f) onSwipeReply(); dragX = 0f },
                    onDragCancel = { dragX = 0f }
                ) { _, delta -> dragX = (dragX + delta).coerceIn(0f, 200f) }
            }
            .offset { IntOffset(dragX.roundToInt(), 0) }
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 280.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(if (isMine) StrangleCyanDeep else colors.card)
                .then(if (isMatch) Modifier.background(StrangleAmber.copy(alpha = 0.2f)) else Modifier)
                .padding(horizontal = 10.dp, vertical = 6.dp)
        ) {
            val replyId = msg.replyToMessageId
            // The quote block is hidden once a message is deleted.
            if (replyId != null && !msg.isDeleted) {
                Column(
                    modifier = Modifier.padding(bottom = 4.dp).clip(RoundedCornerShape(8.dp))
                        .background(Color.Black.copy(alpha = 0.15f)).clickable { onReplyJump(replyId) }.padding(6.dp)
                ) {
                    Text(msg.replyToSenderName ?: "", color = if (isMine) Color.White else StrangleMagenta, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    // An empty quoted text shows "📷 Media" instead.
                    Text(msg.replyToContent?.ifEmpty { null } ?: "📷 Media", color = textColor.copy(alpha = 0.8f), fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
            val url = msg.mediaUrl
            // The first matching case wins: deleted, view once, call, photo, video, other file; a
            // message with no media URL of another type draws nothing here.
            when {
                msg.isDeleted -> Text("This message was deleted", color = textColor.copy(alpha = 0.7f), fontStyle = FontStyle.Italic, fontSize = 14.sp)
                msg.isViewOnce -> {
                    // Only the recipient can open it, and only while it is unviewed.
                    val canOpen = !isMine && !msg.isViewed
                    Text(
                        if (msg.isViewed) "① Opened" else "① View once photo",
                        color = textColor, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                        modifier = if (canOpen) Modifier.clickable { onViewOnceClick(msg) } else Modifier
                    )
                }
                msg.mediaType == MediaType.CALL -> Text("📞 ${msg.content}", color = textColor, fontSize = 14.sp)
                url != null && (msg.mediaType == MediaType.IMAGE || msg.mediaType == MediaType.GIF) ->
                    AsyncImage(url, "Photo", Modifier.size(220.dp).clip(RoundedCornerShape(10.dp)).combinedClickable(onClick = { onImageClick(url) }, onLongClick = onLongPress), contentScale = ContentScale.Crop)
                url != null && msg.mediaType == MediaType.VIDEO ->
                    Box(
                        modifier = Modifier.size(220.dp, 140.dp).clip(RoundedCornerShape(10.dp)).background(Color.Black).combinedClickable(onClick = { onVideoClick(url) }, onLongClick = onLongPress),
                        contentAlignment = Alignment.Center
                    ) { Icon(Icons.Filled.PlayArrow, "Play video", tint = Color.White, modifier = Modifier.size(48.dp)) }
                // Any other file opens in an outside app; runCatching drops the error when no app
                // can view it.
                url != null -> Text(
                    "📄 ${msg.fileName ?: "File"}", color = textColor, fontSize = 14.sp,
                    modifier = Modifier.combinedClickable(onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } }, onLongClick = onLongPress)
                )
            }
            // The text body follows the media, serving as its caption.
            if (!msg.isDeleted && !msg.isViewOnce && msg.mediaType != MediaType.CALL && msg.content.isNotEmpty()) {
                Text(highlighted(msg.content, highlight), color = textColor, fontSize = 15.sp)
            }
            Row(modifier = Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                // isSaved may be null; only true shows the mark.
                if (msg.isSaved == true) Icon(Icons.Filled.Bookmark, "Kept", tint = textColor.copy(alpha = 0.7f), modifier = Modifier.size(12.dp))
                if (msg.isEdited && !msg.isDeleted) Text("edited ", color = textColor.copy(alpha = 0.6f), fontSize = 10.sp)
                Text(messageTime(msg.sentAt), color = textColor.copy(alpha = 0.6f), fontSize = 10.sp)
            }
        }
        val reactions = msg.reactions.orEmpty()
        if (reactions.isNotEmpty()) {
            Row(modifier = Modifier.offset(y = (-4).dp)) {
                // Tapping a shown reaction toggles it through onReaction.
                reactions.forEach { emoji ->
                    Text(emoji, fontSize = 14.sp, modifier = Modifier.clip(CircleShape).background(colors.surface).clickable { onReaction(emoji) }.padding(3.dp))
                }
            }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun AlbumBubble(
    album: List<ChatMessage>,
    isMine: Boolean,
    selectedIds: Set<String>,
    colors: StrangleColors,
    onCellClick: (Int, ChatMessage) -> Unit,
    onCellLongPress: (ChatMessage) -> Unit
) {
    Column(horizontalAlignment = if (isMine) Alignment.End else Alignment.Start, modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(if (isMine) StrangleCyanDeep else colors.card).padding(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Photos go two per row, with withIndex keeping each photo's album index: five photos
            // give rows of 2, 2 and 1.
            album.withIndex().chunked(2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    row.forEach { (idx, msg) ->
                        AsyncImage(
                            msg.mediaUrl, "Photo",
                            Modifier.size(110.dp).clip(RoundedCornerShape(10.dp))
                                .background(if (msg.id in selectedIds) StrangleCyan.copy(alpha = 0.4f) else Color.Black)
                                .combinedClickable(onClick = { onCellClick(idx, msg) }, onLongClick = { onCellLongPress(msg) }),
                            contentScale = ContentScale.Crop
                        )
                    }
                }
            }
            // The album shows the time of its last photo.
            Text(messageTime(album.last().sentAt), color = (if (isMine) Color.White else colors.textPrimary).copy(alpha = 0.6f),
                fontSize = 10.sp, modifier = Modifier.align(Alignment.End).padding(end = 4.dp))
        }
    }
}

@Composable
private fun ConfirmDialog(flag: MutableState<Boolean>, title: String, text: String, confirm: String, colors: StrangleColors, onConfirm: () -> Unit) {
    // Nothing is drawn while the flag is false.
    if (!flag.value) return
    AlertDialog(
        onDismissRequest = { flag.value = false },
        containerColor = colors.surface,
        title = { Text(title, color = colors.textPrimary) },
        text = { Text(text, color = colors.textSecondary) },
        confirmButton = { TextButton(onClick = { flag.value = false; onConfirm() }) { Text(confirm, color = Color(0xFFEF4444)) } },
        dismissButton = { TextButton(onClick = { flag.value = false }) { Text("Cancel", color = colors.textSecondary) } }
    )
}

@Composable
private fun FullscreenDialog(onClose: () -> Unit, content: @Composable BoxScope.() -> Unit) {
    // Turning off the platform default width lets the dialog fill the screen.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            content()
            // Drawn after the content, so the close button stays above it.
            IconButton(onClick = onClose, modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding()) {
                Icon(Icons.Filled.Close, "Close", tint = Color.White)
            }
        }
    }
}
