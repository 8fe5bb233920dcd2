/*
 * Renders the sign-in screen and runs two Google sign-in routes: the native Play Services account
 * picker and a browser redirect to the backend's Google auth page. AuthScreen owns the loading and
 * error state. It builds the Google client, the activity-result launcher and the browser launcher,
 * and passes only state and callbacks down to the stateless AuthContent. A native sign-in result's
 * ID token goes to signInWithGoogleToken, which calls AuthRepository.googleLogin in a coroutine
 * and invokes onLoginSuccess when it succeeds. The browser route only sets
 * AuthRepository.webSignInStarted and opens the page, and no result from it comes back to this
 * composable.
 */
package com.dorleto.app.ui.auth

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.dorleto.app.R
import com.dorleto.app.core.config.ApiConfig
import com.dorleto.app.core.logging.StrangleLogger
import com.dorleto.app.data.repository.AuthRepository
import com.dorleto.app.ui.theme.LocalStrangleColors
import com.dorleto.app.ui.theme.StrangleCyan
import com.dorleto.app.ui.theme.StrangleMagenta
import com.dorleto.app.ui.theme.StrangleRed
import com.dorleto.app.ui.theme.StrangleTheme
import com.dorleto.app.ui.theme.StranglePurple
import kotlinx.coroutines.launch

/**
 * Stateful entry point for the screen: it wires Google Sign-In and the browser fallback to
 * AuthRepository and reports success only through onLoginSuccess.
 */
@Composable
fun AuthScreen(
    authRepository: AuthRepository,
    onLoginSuccess: () -> Unit
) {
    // Used by both sign-in routes; the browser lambda is rebuilt when it changes, but
    // googleSignInClient keeps the first context it saw.
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    // Plain remember keeps these across recompositions only, so a configuration change such as
    // rotation resets them to false and null.
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Rebuilt only when the context changes. The browser flow resets isLoading and leaves
    // errorMessage as it is, unless no browser can open the page.
    val launchGoogleWebAuth: () -> Unit = remember(context) {
        {
            // The browser route has no result callback here to clear a spinner later, so loading
            // is switched off before leaving the app.
            isLoading = false
            // Set before the launch is tried, so it stays true even when both launches below fail
            // and only the error message is shown.
            AuthRepository.webSignInStarted = true
            // The path is appended with no separator, so the segment only stays separate when
            // httpBaseUrl ends with a slash.
            val webSignInUrl = "${ApiConfig.httpBaseUrl}auth/google"
            try {
                val customTabsIntent = CustomTabsIntent.Builder()
                    .setShowTitle(true)
                    .setDefaultColorSchemeParams(
                        CustomTabColorSchemeParams.Builder()
                            .setToolbarColor(0xFF0C081E.toInt())
                            .build()
                    )
                    .build()
                customTabsIntent.launchUrl(context, Uri.parse(webSignInUrl))
            } catch (e: Exception) {
                // Custom Tabs can fail to launch, for example when no browser handles it. A plain
                // VIEW intent is tried instead; when nothing handles that either, the error says so.
                val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse(webSignInUrl))
                // Only ActivityNotFoundException is caught here; any other failure from
                // startActivity escapes the lambda.
                try {
                    context.startActivity(fallbackIntent)
                } catch (e: ActivityNotFoundException) {
                    errorMessage = "No browser found to open the sign-in page"
                }
            }
        }
    }

    // Remembered with no keys, so the options and client are built once per time the composable
    // enters the composition.
    val googleSignInClient = remember {
        // requestIdToken is what makes account.idToken non-null in the result handler; without it
        // the handler always takes the null-token branch.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
            .requestEmail()
            .requestProfile()
            .build()
        GoogleSignIn.getClient(context, gso)
    }

    // onResult is remembered against the scope, repository and callback, so a new onLoginSuccess
    // from the caller replaces the captured one instead of calling a stale lambda.
    val googleLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
        onResult = remember(coroutineScope, authRepository, onLoginSuccess) {
            { result: ActivityResult ->
                val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
                // getResult(ApiException::class.java) rethrows a failed sign-in as ApiException,
                // which carries the status code the branches below test.
                try {
                    // Obtain the ID token of the signed-in account.
                    val account = task.getResult(ApiException::class.java)
                    // Both a null account and a blank token end in the else branch, so only a
                    // usable token reaches the backend.
                    val idToken = account?.idToken
                    if (!idToken.isNullOrBlank()) {
                        // The scope is tied to this composable's place in the composition, so
                        // leaving the screen cancels an in-flight googleLogin.
                        coroutineScope.launch {
                            // The setter lambdas write straight into the remembered state, so the
                            // helper can update the UI without holding Compose state itself.
                            signInWithGoogleToken(
                                authRepository = authRepository,
                                idToken = idToken,
                                onLoginSuccess = onLoginSuccess,
                                isLoading = { isLoading = it },
                                errorMessage = { errorMessage = it }
                            )
                        }
                    } else {
                        StrangleLogger.w("STRANGLE_AUTH", "Native Google Sign-In returned null idToken")
                        errorMessage = "Google did not return an authenticated ID token. Please try again."
                    }
                } catch (e: ApiException) {
                    StrangleLogger.w("STRANGLE_AUTH", "Native Google Sign-In ApiException (${e.statusCode}): ${e.message}")
                    // When the user backs out or a sign-in is already running, any old error is
                    // cleared and nothing new is shown.
                    if (e.statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED ||
                        e.statusCode == GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS
                    ) {
                        errorMessage = null
                    } else if (e.statusCode == CommonStatusCodes.DEVELOPER_ERROR) {
                        // Error 10 is DEVELOPER_ERROR, typically caused by incorrect SHA-1 configuration.
                        errorMessage = "Google Sign-In configuration error (code 10). Please verify app SHA-1 fingerprint."
                    } else {
                        // For example, an ApiException with status 12500 and no localized message
                        // shows "Google Sign-In failed (12500): Please try again".
                        errorMessage = "Google Sign-In failed (${e.statusCode}): ${e.localizedMessage ?: "Please try again"}"
                    }
                } catch (e: Exception) {
                    // Catches anything else getResult or getSignedInAccountFromIntent throws,
                    // falling back to a fixed text when the exception has no message.
                    StrangleLogger.w("STRANGLE_AUTH", "Google Sign-In error: ${e.message}")
                    errorMessage = e.localizedMessage ?: "Sign-in error"
                }
            }
        }
    )

    // The completion listener fires whether signOut succeeds or fails, so the picker launches
    // either way and always asks the user to choose an account.
    val onGoogleSignInClick: () -> Unit = remember(googleSignInClient, googleLauncher) {
        {
            // Sign out any cached account before launching the sign-in intent
            googleSignInClient.signOut().addOnCompleteListener {
                googleLauncher.launch(googleSignInClient.signInIntent)
            }
        }
    }

    // AuthContent gets state and callbacks only, which lets the previews render it without a
    // repository or Google client.
    AuthContent(
        isLoading = isLoading,
        errorMessage = errorMessage,
        onGoogleSignInClick = onGoogleSignInClick,
        onGoogleWebSignInClick = launchGoogleWebAuth
    )
}

/**
 * Exchanges a Google ID token for a session through AuthRepository.googleLogin, reporting loading and
 * errors through the setters given by AuthScreen.
 */
private suspend fun signInWithGoogleToken(
    authRepository: AuthRepository,
    idToken: String,
    onLoginSuccess: () -> Unit,
    isLoading: (Boolean) -> Unit,
    errorMessage: (String?) -> Unit
) {
    // Loading goes on and the previous error is cleared before the suspending call, so the button
    // shows the spinner and no stale error while waiting.
    isLoading(true)
    errorMessage(null)
    val result = authRepository.googleLogin(idToken)
    // Loading is switched off before either branch, so onLoginSuccess runs with the spinner
    // already gone.
    isLoading(false)
    if (result.isSuccess) {
        onLoginSuccess()
    } else {
        // googleLogin returns a Kotlin Result; the failure's exception message is shown, or a
        // fixed text when it has none.
        errorMessage(result.exceptionOrNull()?.message ?: "Google sign-in failed")
    }
}

/**
 * The Google button's content: the Google logo and label, or a spinner while signing in.
 */
@Composable
private fun GoogleSignInButtonLabel(isLoading: Boolean) {
    // Both branches use the same 20 dp leading item, 10 dp gap and 15 sp text, so the button keeps
    // its layout when it switches to the spinner.
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = StrangleCyan,
                strokeWidth = 2.dp
            )
            Spacer(modifier = Modifier.width(10.dp))
            Text(text = "Signing in...", color = Color(0xFF1F1F1F), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        } else {
            Image(
                painter = painterResource(id = R.drawable.ic_google_logo),
                contentDescription = "Google Logo",
                modifier = Modifier.size(20.dp)
            )
            Spacer(modifier = Modifier.width(10.dp))
            Text(text = "Continue with Google", color = Color(0xFF1F1F1F), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
fun AuthContent(
    isLoading: Boolean,
    errorMessage: String?,
    onGoogleSignInClick: () -> Unit,
    onGoogleWebSignInClick: () -> Unit
) {
    // The palette comes from LocalStrangleColors, so AuthContent needs an enclosing StrangleTheme
    // to supply it, as the previews do.
    val c = LocalStrangleColors.current
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(c.canvas)
            .padding(horizontal = 24.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Vertical scrolling lets the fixed-height header and card stay reachable on short screens
        // or with large font scaling.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The top spacer here and the 48 dp one at the end pad the scrollable content rather
            // than the outer Box, so they scroll with it.
            Spacer(modifier = Modifier.height(72.dp))

            // Logo header
            Box(
                modifier = Modifier
                    .size(96.dp)
                    .clip(RoundedCornerShape(28.dp))
                    .border(
                        2.dp,
                        Brush.linearGradient(listOf(StrangleCyan, StranglePurple, StrangleMagenta)),
                        RoundedCornerShape(28.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(id = R.drawable.ic_strangle_logo),
                    contentDescription = "Strangle Logo",
                    modifier = Modifier
                        .fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }

            Spacer(modifier = Modifier.height(18.dp))
            Text(
                text = "STRANGLE",
                color = c.textPrimary,
                fontSize = 28.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 3.sp
            )
            Text(
                text = "Social Discovery • Voice & Video Matching",
                color = c.textSecondary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(36.dp))

            // Card wrapper
            Surface(
                modifier = Modifier
                    .fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                color = c.card,
                border = BorderStroke(
                    1.5.dp,
                    // Cyan/magenta gradient border in dark mode, solid border in light mode.
                    if (c.isDark) {
                        // The dark-mode border is a half-transparent cyan-to-magenta gradient; in
                        // light mode the SolidColor below wraps the theme border colour so both
                        // branches produce a Brush for BorderStroke.
                        Brush.linearGradient(
                            listOf(StrangleCyan.copy(alpha = 0.5f), StrangleMagenta.copy(alpha = 0.5f))
                        )
                    } else {
                        androidx.compose.ui.graphics.SolidColor(c.border)
                    }
                ),
                shadowElevation = 8.dp
            ) {
                // While isLoading is true, both wrappers swallow taps, so a second sign-in cannot
                // start; they are rebuilt each time isLoading or the callback changes.
                val onGoogleWebSignInClickStable = remember(isLoading, onGoogleWebSignInClick) {
                    { if (!isLoading) onGoogleWebSignInClick() }
                }
                val onGoogleSignInClickStable = remember(isLoading, onGoogleSignInClick) {
                    { if (!isLoading) onGoogleSignInClick() }
                }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = c.surface,
                        border = BorderStroke(1.dp, c.border)
                    ) {
                        Box(
                            modifier = Modifier
                                .size(44.dp)
                                .padding(4.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Image(
                                painter = painterResource(id = R.drawable.ic_strangle_logo),
                                contentDescription = "Google Icon",
                                modifier = Modifier
                                    .fillMaxSize()
                                    .clip(RoundedCornerShape(8.dp))
                            )
                        }
                    }

                    Spacer(modifier = Modifier.height(18.dp))
                    Text(
                        text = "Sign In With Google",
                        color = c.textPrimary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = "To keep Strangle safe and prevent spam, guest access is disabled. Please authenticate with your Google account to proceed.",
                        color = c.textSecondary,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                        textAlign = TextAlign.Center
                    )

                    Spacer(modifier = Modifier.height(24.dp))

                    // Google sign-in button
                    Surface(
                        onClick = onGoogleSignInClickStable,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp),
                        shape = RoundedCornerShape(14.dp),
                        color = Color.White,
                        shadowElevation = 6.dp
                    ) {
                        // Only the label reacts to isLoading; the button surface stays enabled,
                        // and taps are dropped by the wrapper instead.
                        GoogleSignInButtonLabel(isLoading = isLoading)
                    }

                    Spacer(modifier = Modifier.height(14.dp))

                    // This link opens the browser route through the same loading guard as the main
                    // button.
                    TextButton(
                        onClick = onGoogleWebSignInClickStable,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(
                            text = "Device Google account not found or having issues? Use secure browser redirect",
                            color = StrangleCyan,
                            fontSize = 11.sp,
                            textAlign = TextAlign.Center
                        )
                    }

                    // The null check lets Kotlin smart-cast errorMessage to String for Text; an
                    // empty string still takes this branch and adds the spacer.
                    if (errorMessage != null) {
                        Spacer(modifier = Modifier.height(14.dp))
                        Text(
                            text = errorMessage,
                            color = StrangleRed,
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center
                        )
                    }

                    // The shield row is always shown, below the error text when there is one.
                    Spacer(modifier = Modifier.height(16.dp))
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.Shield,
                            contentDescription = null,
                            modifier = Modifier.size(13.dp),
                            tint = c.textSecondary
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(
                            text = "Verified OAuth 2.0 • Strict authentication required",
                            color = c.textSecondary,
                            fontSize = 11.sp
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(48.dp))
        }
    }
}

/**
 * Preview of the idle state with no error and no-op callbacks, wrapped in StrangleTheme so
 * LocalStrangleColors has a value.
 */
@Preview(showBackground = true)
@Composable
fun AuthScreenPreview() {
    StrangleTheme {
        AuthContent(
            isLoading = false,
            errorMessage = null,
            onGoogleSignInClick = {},
            onGoogleWebSignInClick = {}
        )
    }
}

/**
 * Preview of the loading state, showing the spinner label in the Google button.
 */
@Preview(showBackground = true)
@Composable
fun AuthScreenLoadingPreview() {
    StrangleTheme {
        AuthContent(
            isLoading = true,
            errorMessage = null,
            onGoogleSignInClick = {},
            onGoogleWebSignInClick = {}
        )
    }
}
