/*
 * Builds the settings screen: a back bar, a scrollable tab row driven by the SettingsTab enum, and
 * a scrolling column that shows only the chosen tab's composable. Each tab keeps its own
 * remembered state and coroutine scope, so that state lives only while its tab is selected. The
 * account tab runs a live username check that decides whether Save is enabled. It sends the picked
 * image through the cropper dialog to uploadAvatar, and it reads the user from AuthRepository
 * again after deletion requests. Server outcomes reach the user as Toasts.
 */
package com.dorleto.app.ui.settings

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorleto.app.BuildConfig
import com.dorleto.app.R
import com.dorleto.app.core.util.ChatPreferencesHelper
import com.dorleto.app.core.util.StrangleUserAvatar
import com.dorleto.app.core.util.UsernameValidator
import com.dorleto.app.data.model.BlockedUserDto
import com.dorleto.app.data.model.Gender
import com.dorleto.app.data.model.UserProfile
import com.dorleto.app.data.repository.AuthRepository
import com.dorleto.app.data.repository.ChatRepository
import com.dorleto.app.ui.components.ProfileImageCropperDialog
import com.dorleto.app.ui.main.MutedChatRow
import com.dorleto.app.ui.main.unblockBlockedUser
import com.dorleto.app.ui.theme.LocalStrangleColors
import com.dorleto.app.ui.theme.StrangleAmber
import com.dorleto.app.ui.theme.StrangleColors
import com.dorleto.app.ui.theme.StrangleCyan
import com.dorleto.app.ui.theme.StrangleMagenta
import com.dorleto.app.ui.theme.StrangleRed
import com.dorleto.app.ui.theme.ThemeManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Settings: a back bar, one tab per SettingsTab, and the chosen tab's content. */
@Composable
fun SettingsScreen(
    authRepository: AuthRepository,
    chatRepository: ChatRepository,
    onBack: () -> Unit,
    onLogout: () -> Unit
) {
    val colors = LocalStrangleColors.current
    // Plain remember, so the screen goes back to ACCOUNT when the activity is recreated.
    var selectedTab by remember { mutableStateOf(SettingsTab.ACCOUNT) }

    Column(Modifier.fillMaxSize().background(colors.canvas)) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = colors.textPrimary)
            }
            Text("Settings", color = colors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        // The ordinal works as the index because the tabs below are drawn in SettingsTab.entries
        // order.
        ScrollableTabRow(selectedTabIndex = selectedTab.ordinal, containerColor = colors.canvas, contentColor = StrangleCyan, edgePadding = 8.dp) {
            SettingsTab.entries.forEach { tab ->
                Tab(
                    selected = tab == selectedTab,
                    onClick = { selectedTab = tab },
                    text = { Text(tab.label, fontSize = 12.sp) },
                    icon = { Icon(tab.icon, contentDescription = null) }
                )
            }
        }
        // Every tab's top-level composables are laid out directly in this column, so each of them
        // is spaced 12 dp apart and scrolls together.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Switching tabs removes the previous tab from composition and drops its remembered
            // state, such as a typed username or feedback text. The LaunchedEffect(Unit) loads in
            // Notifications and Blocked run again on each visit.
            when (selectedTab) {
                SettingsTab.ACCOUNT -> AccountTab(authRepository, colors, onLogout)
                SettingsTab.NOTIFICATIONS -> NotificationsTab(chatRepository, colors)
                SettingsTab.BLOCKED -> BlockedTab(authRepository, colors)
                SettingsTab.THEME -> ThemeTab(colors)
                SettingsTab.FEEDBACK -> FeedbackTab(authRepository, colors)
                SettingsTab.CONTACT ->
                    Text("Questions, problems or ideas? Send them to us from the Feedback tab.", color = colors.textSecondary, fontSize = 14.sp)
                SettingsTab.ABOUT -> {
                    Text(stringResource(R.string.app_name), color = colors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Black)
                    Text(stringResource(R.string.tagline), color = colors.textSecondary, fontSize = 14.sp)
                    Text("Match with strangers in the global or campus pool, connect, and keep chatting with your friends.", color = colors.textSecondary, fontSize = 14.sp)
                    Text("Version ${BuildConfig.VERSION_NAME}", color = colors.textMuted, fontSize = 12.sp)
                }
            }
        }
    }
}

/** Avatar, gender, username, account deletion and logout. */
@Composable
private fun AccountTab(authRepository: AuthRepository, colors: StrangleColors, onLogout: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Takes a snapshot of the repository's user at first composition. It changes only through
    // onUserUpdated and the deletion handlers below.
    val currentUser = remember { mutableStateOf(authRepository.currentUser) }
    val onUserUpdated: (UserProfile) -> Unit = { currentUser.value = it }
    val user = currentUser.value

    // remember has no key, so the field keeps what was typed even when the user object is later
    // replaced.
    val usernameInput = remember { mutableStateOf(user?.username ?: "") }
    val isCheckingUsername = remember { mutableStateOf(false) }
    // There are three states: null means unchecked, checking, unchanged or a failed lookup; false
    // means invalid or taken; true means free. Only true enables Save.
    val isUsernameAvailable = remember { mutableStateOf<Boolean?>(null) }
    val usernameWarning = remember { mutableStateOf<String?>(null) }
    val isGeneratingUsername = remember { mutableStateOf(false) }
    val isSavingUsername = remember { mutableStateOf(false) }
    val selectedCropUri = remember { mutableStateOf<Uri?>(null) }
    val isUpdatingAvatar = remember { mutableStateOf(false) }
    // A cancelled pick delivers null, which leaves the cropper without an image.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { selectedCropUri.value = it }

    // Live check of the typed name: the local rules at once, then the server half a second after the
    // last keystroke. The saved name itself is neither checked nor flagged (so Save is off once saved).
    LaunchedEffect(usernameInput.value, user?.username) {
        // Clears the previous result first. Because the effect is keyed on the input, each
        // keystroke cancels a pending delay or server check and starts over.
        isCheckingUsername.value = false
        isUsernameAvailable.value = null
        usernameWarning.value = null
        val name = usernameInput.value.trim()
        // The trimmed input is compared with the saved name. With "ann" saved, typing "ann " stops
        // here, leaving availability null so Save stays off.
        if (name == currentUser.value?.username) return@LaunchedEffect
        // Local rule failures report at once and never reach the server.
        val local = UsernameValidator.validate(name)
        if (!local.isValid) {
            isUsernameAvailable.value = false
            usernameWarning.value = local.error
            return@LaunchedEffect
        }
        // The debounce: only input left unchanged for 500 ms is sent for checking.
        delay(500)
        isCheckingUsername.value = true
        // A failed request yields null, so availability stays null, no warning shows and Save
        // stays disabled.
        val check = authRepository.checkUsername(name).getOrNull()
        isCheckingUsername.value = false
        isUsernameAvailable.value = check?.available
        // Prefers the server's own message and falls back to a fixed text.
        if (check?.available == false) usernameWarning.value = check.message ?: "Username is already taken"
    }

    // onConfirmCrop sets the updating flag before launching the upload, so the photo buttons and
    // the dialog see the upload state in the same frame.
    ProfileImageCropperDialog(
        imageUri = selectedCropUri.value,
        onDismiss = { selectedCropUri.value = null },
        onConfirmCrop = { _, dataUrl ->
            isUpdatingAvatar.value = true
            scope.launch { uploadAvatar(authRepository, dataUrl, context, onUserUpdated, selectedCropUri, isUpdatingAvatar) }
        },
        isUploading = isUpdatingAvatar.value
    )

    Row(verticalAlignment = Alignment.CenterVertically) {
        StrangleUserAvatar(avatarUrl = user?.avatarUrl, username = user?.username ?: "", size = 72.dp)
        Spacer(Modifier.width(14.dp))
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Button(
                onClick = { picker.launch("image/*") },
                enabled = !isUpdatingAvatar.value,
                colors = ButtonDefaults.buttonColors(containerColor = StrangleCyan)
            ) { UploadPhotoContent(isUpdatingAvatar) }
            // Remove is offered only when the user has an avatar URL.
            if (user?.avatarUrl != null) {
                TextButton(
                    onClick = {
                        isUpdatingAvatar.value = true
                        scope.launch { removeProfilePhoto(authRepository, context, onUserUpdated, isUpdatingAvatar) }
                    },
                    enabled = !isUpdatingAvatar.value
                ) { Text("Remove Photo", color = StrangleRed, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
            }
        }
    }

    val isMale = user?.gender == Gender.MALE
    val isFemale = user?.gender == Gender.FEMALE
    // Unknown or unset gender falls back to the muted text colour and the "Gender not set" label.
    val genderColor = if (isMale) StrangleCyan else if (isFemale) StrangleMagenta else colors.textMuted
    Surface(shape = RoundedCornerShape(14.dp), color = colors.card, border = BorderStroke(1.dp, colors.border)) {
        AccountTabGenderContent(genderColor, colors, isMale, isFemale, if (isMale) "Male" else if (isFemale) "Female" else "Gender not set")
    }

    Text("Username", color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    OutlinedTextField(
        value = usernameInput.value,
        onValueChange = { usernameInput.value = it },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        trailingIcon = { UsernameStatusIcon(user, isCheckingUsername, isUsernameAvailable, usernameInput) }
    )
    AnimatedVisibility(visible = usernameWarning.value != null) {
        UsernameWarningPanel(usernameInput, usernameWarning)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The flag is set before the launch, so a second tap cannot start another request while
        // one is pending.
        OutlinedButton(
            onClick = {
                isGeneratingUsername.value = true
                scope.launch { fillGeneratedUsername(authRepository, context, usernameInput, isGeneratingUsername) }
            },
            enabled = !isGeneratingUsername.value
        ) { Text("Generate") }
        // Save needs a confirmed-free name and no save in progress, and it submits the trimmed
        // input.
        Button(
            onClick = {
                isSavingUsername.value = true
                scope.launch { submitUsername(authRepository, usernameInput.value.trim(), context, onUserUpdated, isSavingUsername) }
            },
            enabled = isUsernameAvailable.value == true && !isSavingUsername.value,
            colors = ButtonDefaults.buttonColors(containerColor = StrangleCyan)
        ) { Text(if (isSavingUsername.value) "Saving..." else "Save Username") }
    }

    // Deletion runs after a grace period, so a request can be cancelled until then.
    Text("Delete Account", color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    // Which branch shows depends only on deletionRequestedAt of the snapshot user.
    if (user?.deletionRequestedAt == null) {
        Text("Your account and data are deleted 14 days after the request; you can cancel until then.", color = colors.textSecondary, fontSize = 12.sp)
        OutlinedButton(onClick = {
            scope.launch {
                // After the call, the user is read from the repository again, which can switch the
                // branch shown. The Toast shows the server message on success or the exception
                // message on failure.
                val res = authRepository.requestAccountDeletion()
                currentUser.value = authRepository.currentUser
                Toast.makeText(context, res.getOrNull()?.message ?: res.exceptionOrNull()?.message, Toast.LENGTH_SHORT).show()
            }
        }) { Text("Request Account Deletion", color = StrangleRed) }
    } else {
        // substringBefore('T') keeps the date part of an ISO-style timestamp, so
        // YYYY-MM-DDThh:mm:ss becomes YYYY-MM-DD. A string without a T is shown whole, and a null
        // timestamp prints as "null".
        Text("Your account is scheduled for deletion on ${user.scheduledDeletionAt?.substringBefore('T')}.", color = StrangleAmber, fontSize = 12.sp)
        Button(onClick = {
            scope.launch {
                val res = authRepository.cancelAccountDeletion()
                currentUser.value = authRepository.currentUser
                Toast.makeText(context, res.getOrNull()?.message ?: res.exceptionOrNull()?.message, Toast.LENGTH_SHORT).show()
            }
        }, colors = ButtonDefaults.buttonColors(containerColor = StrangleCyan)) { Text("Cancel Deletion") }
    }

    // The repository logout runs before onLogout, in the same click and not in a coroutine.
    OutlinedButton(onClick = { authRepository.logout(); onLogout() }, modifier = Modifier.fillMaxWidth()) {
        Text("Log Out", color = StrangleRed, fontWeight = FontWeight.Bold)
    }
}

/** Muted chats, each with an Unmute button. */
@Composable
private fun NotificationsTab(chatRepository: ChatRepository, colors: StrangleColors) {
    val context = LocalContext.current
    // remember keeps one helper reference for as long as the tab is composed.
    val prefs = remember { ChatPreferencesHelper.getInstance(context) }
    val mutedIds by prefs.mutedChatIds.collectAsState()
    val connections by chatRepository.connections.collectAsState()
    // Connections are loaded on entering the tab so muted rows can show friends' names.
    LaunchedEffect(Unit) { chatRepository.loadConnections() }

    Text("Muted chats", color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    if (mutedIds.isEmpty()) Text("No muted chats.", color = colors.textSecondary, fontSize = 13.sp)
    // The label falls back from the saved alias to the connection's username, and then to the raw
    // chat id when no loaded connection matches.
    mutedIds.forEach { id ->
        val friend = connections.firstOrNull { it.friend.id == id }?.friend
        MutedChatRow(friend, prefs.getAlias(id) ?: friend?.username ?: id, colors, prefs, id)
    }
}

/** Blocked users, each with an Unblock button. */
@Composable
private fun BlockedTab(authRepository: AuthRepository, colors: StrangleColors) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val blockedUsers = remember { mutableStateOf<List<BlockedUserDto>>(emptyList()) }
    // Only a successful fetch fills the list. On failure it stays empty and the "haven't blocked
    // anyone" text shows.
    LaunchedEffect(Unit) { authRepository.getBlockedUsers().onSuccess { blockedUsers.value = it } }

    if (blockedUsers.value.isEmpty()) Text("You haven't blocked anyone.", color = colors.textSecondary, fontSize = 13.sp)
    blockedUsers.value.forEach { user ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            StrangleUserAvatar(avatarUrl = user.avatarUrl, username = user.username, size = 36.dp)
            Spacer(Modifier.width(10.dp))
            Text(user.username, Modifier.weight(1f), color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            // Gender arrives as a string here; any value other than MALE or FEMALE shows no tag.
            if (user.gender == "MALE" || user.gender == "FEMALE") {
                val tagColor = if (user.gender == "FEMALE") StrangleMagenta else StrangleCyan
                Surface(shape = RoundedCornerShape(6.dp), color = tagColor.copy(alpha = 0.20f)) { GenderTag(user.gender == "FEMALE", tagColor) }
            }
            // unblockBlockedUser receives the list state along with the user.
            TextButton(onClick = { scope.launch { unblockBlockedUser(authRepository, user, context, blockedUsers) } }) {
                Text("Unblock", color = colors.accent, fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
            }
        }
    }
}

/** System, light or dark. */
@Composable
private fun ThemeTab(colors: StrangleColors) {
    val context = LocalContext.current
    // The first string of each pair is the mode passed to ThemeManager. The row and its radio
    // button call the same setter.
    listOf("system" to "System default", "light" to "Light", "dark" to "Dark").forEach { (mode, label) ->
        Row(
            Modifier.fillMaxWidth().clickable { ThemeManager.setThemeMode(context, mode) },
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The selection comes from ThemeManager.themeMode, not from local state.
            RadioButton(selected = ThemeManager.themeMode.value == mode, onClick = { ThemeManager.setThemeMode(context, mode) })
            Text(label, color = colors.textPrimary, fontSize = 14.sp)
        }
    }
}

/** A rating, a category and a message, sent with submitFeedback. */
@Composable
private fun FeedbackTab(authRepository: AuthRepository, colors: StrangleColors) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The form starts at 5 stars and the General category.
    var rating by remember { mutableIntStateOf(5) }
    var category by remember { mutableStateOf("General") }
    var message by remember { mutableStateOf("") }
    var isSending by remember { mutableStateOf(false) }

    Row {
        (1..5).forEach { star ->
            IconButton(onClick = { rating = star }) {
                // Stars up to the rating are filled: with a rating of 3, stars 1 to 3 are filled
                // and 4 and 5 are outlined.
                Icon(if (star <= rating) Icons.Filled.Star else Icons.Filled.StarBorder, "$star stars", tint = StrangleAmber)
            }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("General", "Bug", "Suggestion").forEach { option ->
            FilterChip(selected = category == option, onClick = { category = option }, label = { Text(option) })
        }
    }
    OutlinedTextField(
        value = message,
        onValueChange = { message = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Your message") },
        minLines = 4
    )
    // isSending is set before the launch, so the button disables immediately.
    Button(
        onClick = {
            isSending = true
            scope.launch {
                val res = authRepository.submitFeedback(rating, category, message.trim())
                // The message is cleared only on success, so failed text stays for another try.
                if (res.isSuccess) message = ""
                Toast.makeText(context, if (res.isSuccess) "Thanks for your feedback!" else res.exceptionOrNull()?.message, Toast.LENGTH_SHORT).show()
                // The flag is reset after either outcome, which re-enables the button for
                // non-blank text.
                isSending = false
            }
        },
        enabled = message.isNotBlank() && !isSending,
        colors = ButtonDefaults.buttonColors(containerColor = StrangleCyan)
    ) { Text(if (isSending) "Sending..." else "Send Feedback") }
}
