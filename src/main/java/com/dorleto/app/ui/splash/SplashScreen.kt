/*
 * Draws the launch screen: the brand poster fills the window at reduced opacity behind a centred
 * emblem, wordmark and tagline, all coloured from the theme's canvas and text colours. A
 * LaunchedEffect(Unit) waits 1000 ms and then hands control back through onDone.
 */
package com.dorleto.app.ui.splash

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorleto.app.R
import com.dorleto.app.ui.theme.LocalStrangleColors
import kotlinx.coroutines.delay

/**
 * The brand over the poster while the app starts; calls onDone once, after a second. Restoring the
 * saved session is not done here (splashDelayEffect launches it).
 */
@Composable
fun SplashScreen(onDone: () -> Unit) {
    val c = LocalStrangleColors.current
    // The effect runs each time the screen enters composition. If the screen leaves before the
    // second is up, the delay is cancelled and onDone is not called; coming back restarts the full
    // 1000 ms.
    LaunchedEffect(Unit) {
        delay(1000)
        onDone()
    }
    Box(
        modifier = Modifier.fillMaxSize().background(c.canvas),
        contentAlignment = Alignment.Center
    ) {
        // Crop scales the poster to cover the whole window, cutting off edges instead of
        // letterboxing, and an alpha of 0.35 dims it behind the logo.
        Image(
            painter = painterResource(id = R.drawable.strangle_brand_poster),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
            alpha = 0.35f
        )
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // Only the emblem carries a description (the app name), so screen readers announce the
            // brand once, and the wordmark and poster stay silent.
            Image(
                painter = painterResource(id = R.drawable.ic_strangle_emblem),
                contentDescription = stringResource(R.string.app_name),
                modifier = Modifier.size(112.dp)
            )
            Spacer(modifier = Modifier.height(20.dp))
            Image(
                painter = painterResource(id = R.drawable.ic_strangle_wordmark),
                contentDescription = null,
                modifier = Modifier.width(220.dp)
            )
            Spacer(modifier = Modifier.height(10.dp))
            Text(text = stringResource(R.string.tagline), color = c.textSecondary, fontSize = 14.sp)
        }
    }
}
