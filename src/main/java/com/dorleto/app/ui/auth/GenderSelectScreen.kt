package com.dorleto.app.ui.auth

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Female
import androidx.compose.material.icons.filled.Male
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorleto.app.data.model.Gender
import com.dorleto.app.data.model.UserProfile
import com.dorleto.app.data.repository.AuthRepository
import com.dorleto.app.ui.theme.LocalStrangleColors
import com.dorleto.app.ui.theme.StrangleCyan
import com.dorleto.app.ui.theme.StrangleMagenta
import com.dorleto.app.ui.theme.StrangleRed
import kotlinx.coroutines.launch

/**
 * Onboarding after the first sign-in: the user picks MALE or FEMALE and may choose a username (left
 * empty, the server keeps the one it gave). Back, by button or system gesture, calls onBack.
 */
@Composable
fun GenderSelectScreen(
    authRepository: AuthRepository,
    user: UserProfile?,
    initialGender: Gender?,
    onBack: () -> Unit,
    onDone: () -> Unit
) {
    val c = LocalStrangleColors.current
    val scope = rememberCoroutineScope()
    val gender = remember { mutableStateOf(initialGender) }
    val username = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    BackHandler { onBack() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.canvas)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        IconButton(onClick = onBack, modifier = Modifier.align(Alignment.Start)) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = c.textPrimary)
        }
        Spacer(modifier = Modifier.height(24.dp))
        Text(
            text = if (user != null) "Welcome, ${user.username}" else "Welcome",
            color = c.textPrimary,
            fontSize = 24.sp,
            fontWeight = FontWeight.Black
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = "Choose your gender to start matching",
            color = c.textSecondary,
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(28.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            listOf(Gender.MALE to StrangleCyan, Gender.FEMALE to StrangleMagenta).forEach { (option, color) ->
                val selected = gender.value == option
                Surface(
                    onClick = { gender.value = option },
                    modifier = Modifier.weight(1f).height(120.dp),
                    shape = RoundedCornerShape(18.dp),
                    color = if (selected) color.copy(alpha = 0.18f) else c.card,
                    border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) color else c.border)
                ) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        if (option == Gender.MALE) MaleIcon(color, Modifier.size(40.dp))
                        else FemaleIcon(color, Modifier.size(40.dp))
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = if (option == Gender.MALE) "Male" else "Female",
                            color = c.textPrimary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(24.dp))
        OutlinedTextField(
            value = username.value,
            onValueChange = { username.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Username (optional)") },
            singleLine = true
        )

        // The spacer sits inside the check, so no gap is left when there is no message.
        if (errorMessage.value != null) {
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = errorMessage.value!!,
                color = StrangleRed,
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
        }

        Spacer(modifier = Modifier.height(24.dp))
        // Taps are dropped while loading or before a gender is chosen.
        Surface(
            onClick = {
                val chosen = gender.value
                if (chosen != null && !isLoading.value) {
                    scope.launch {
                        submitGenderSelection(authRepository, chosen.name, username.value.trim(), onDone, isLoading, errorMessage)
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(14.dp),
            color = Color.Transparent
        ) {
            GenderSelectLoadingContent(isLoading = isLoading.value)
        }
    }
}

/** The male symbol in the given colour (also used by the settings account tab). */
@Composable
fun MaleIcon(color: Color, modifier: Modifier = Modifier) {
    Icon(Icons.Filled.Male, contentDescription = "Male", modifier = modifier, tint = color)
}

/** The female symbol in the given colour (also used by the settings account tab). */
@Composable
fun FemaleIcon(color: Color, modifier: Modifier = Modifier) {
    Icon(Icons.Filled.Female, contentDescription = "Female", modifier = modifier, tint = color)
}
