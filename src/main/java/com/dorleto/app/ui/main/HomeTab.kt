/*
 * Shows the matching home screen from four repository flows: availability, stats, match status and
 * the user's organization. The chosen pool survives recreation. Together with the organization, it
 * decides which stats are fetched and whether the start controls or the campus email form appear.
 * The organization is loaded once on entry, and stats are refetched whenever pool or organization
 * changes. Start and cancel go through the repository, and matchStatus then switches between the
 * start button, the searching state and an error line.
 */
package com.dorleto.app.ui.main

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorleto.app.R
import com.dorleto.app.data.model.MatchingScheduleInfo
import com.dorleto.app.data.model.PoolType
import com.dorleto.app.data.repository.MatchStatus
import com.dorleto.app.data.repository.MatchingRepository
import com.dorleto.app.ui.theme.StrangleColors
import com.dorleto.app.ui.theme.StrangleRed
import com.dorleto.app.ui.theme.whatsAppGreen
import kotlinx.coroutines.launch

/**
 * HOME: whether matching is live and its hours, the pool's stats, the pool choice and the start
 * button. The campus pool asks for a campus email until the user's organization is verified.
 */
@Composable
internal fun HomeTab(matchingRepository: MatchingRepository, colors: StrangleColors) {
    val scope = rememberCoroutineScope()
    val availability by matchingRepository.matchingAvailability.collectAsState()
    val stats by matchingRepository.matchStats.collectAsState()
    val matchStatus by matchingRepository.matchStatus.collectAsState()
    val myOrganization by matchingRepository.myOrganization.collectAsState()
    // Starts at GLOBAL; rememberSaveable keeps the choice across configuration changes.
    var pool by rememberSaveable { mutableStateOf(PoolType.GLOBAL) }
    // The server's availability when known, else the local live-hours rule.
    val isLive = remember(availability) { matchingRepository.isMatchingEnabledNow() }

    // A Unit key runs this once when the tab enters composition, not on each recomposition.
    LaunchedEffect(Unit) { matchingRepository.loadMyOrganization() }
    // Campus stats need an organization id, so nothing is fetched for ORGANIZATION until
    // myOrganization is known. For example, with pool ORGANIZATION and no organization, no fetch
    // happens; once the organization loads, the key changes and stats are fetched with its id.
    LaunchedEffect(pool, myOrganization) {
        if (pool == PoolType.GLOBAL || myOrganization != null) matchingRepository.fetchStats(pool, myOrganization?.id)
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(if (isLive) "Live now" else "Matching is closed", color = if (isLive) whatsAppGreen else colors.textSecondary, fontWeight = FontWeight.Bold)
        // While availability is null, the hours come from a default MatchingScheduleInfo.
        Text("Hours: ${(availability?.schedule ?: MatchingScheduleInfo()).display}", color = colors.textSecondary, fontSize = 13.sp)
        // The reason shows only while matching is closed and the server sent one.
        if (!isLive) availability?.reason?.let { Text(it, color = colors.textSecondary, fontSize = 13.sp) }
        // Hidden until stats is non-null.
        stats?.let { Text("${it.totalActiveMatchingUsers} matching now · ${it.activeMatchesCount} in calls", color = colors.textPrimary, fontSize = 13.sp) }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = pool == PoolType.GLOBAL, onClick = { pool = PoolType.GLOBAL }, label = { Text(stringResource(R.string.global_pool)) })
            FilterChip(selected = pool == PoolType.ORGANIZATION, onClick = { pool = PoolType.ORGANIZATION }, label = { Text(stringResource(R.string.campus_pool)) })
        }

        // Copied into a local val so the null checks below can smart-cast; a delegated property
        // can't be smart-cast.
        val org = myOrganization
        // Campus pool without an organization shows the verification form instead of any start or
        // cancel control.
        if (pool == PoolType.ORGANIZATION && org == null) {
            CampusEmailVerification(matchingRepository, colors)
        } else {
            if (pool == PoolType.ORGANIZATION && org != null) Text(org.name, color = colors.textPrimary, fontWeight = FontWeight.SemiBold)
            // While searching, Cancel replaces Start, so a second search can't be started from
            // here.
            if (matchStatus is MatchStatus.Searching) {
                Text("Searching…", color = colors.textPrimary)
                OutlinedButton(onClick = { scope.launch { matchingRepository.cancelMatch() } }) { Text("Cancel") }
            } else {
                // The outcome arrives through matchStatus; MainScreen watches the same flow for
                // Matched.
                Button(onClick = { scope.launch { matchingRepository.startMatchInPool(pool) } }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.start_matching))
                }
            }
            (matchStatus as? MatchStatus.Error)?.let { Text(it.message, color = StrangleRed, fontSize = 13.sp) }
        }
    }
}

// Campus email field: the organization is resolved from the email and the membership verified.
@Composable
private fun CampusEmailVerification(matchingRepository: MatchingRepository, colors: StrangleColors) {
    // Email uses rememberSaveable, but isResolving and errorMessage are plain remembered states,
    // so they reset on recreation. verifyCampusEmailFirst is handed both states to update.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var email by rememberSaveable { mutableStateOf("") }
    val isResolving = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    Text("Verify your campus email to match with your campus", color = colors.textSecondary, fontSize = 13.sp)
    OutlinedTextField(
        value = email,
        onValueChange = { email = it },
        label = { Text("Campus email") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    // Disabled while the email is blank or a verification is running, which prevents double
    // submissions.
    Button(
        onClick = {
            scope.launch {
                // The email is trimmed before it is verified. On success, a toast names the
                // organization that was found.
                verifyCampusEmailFirst(matchingRepository::verifyCampusEmail, email.trim(), isResolving, errorMessage) { org ->
                    Toast.makeText(context, "Verified: ${org.name}", Toast.LENGTH_SHORT).show()
                }
            }
        },
        enabled = email.isNotBlank() && !isResolving.value,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(if (isResolving.value) "Verifying…" else "Verify")
    }
    // Whatever error verifyCampusEmailFirst left in errorMessage shows under the button.
    errorMessage.value?.let { Text(it, color = StrangleRed, fontSize = 13.sp) }
}
