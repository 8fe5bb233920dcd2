/*
 * Draws an amber-tinted warning card with the current username warning and a tappable line that
 * fills the username input with a generated name. Being an extension on AnimatedVisibilityScope,
 * it can only be called inside an AnimatedVisibility content block. Both states are passed in by
 * the caller, so the panel reads the shared warning and writes straight into the shared input
 * rather than keeping its own copy.
 */
package com.dorleto.app.ui.settings

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorleto.app.core.util.UsernameGenerator
import com.dorleto.app.ui.theme.StrangleAmber
import com.dorleto.app.ui.theme.StrangleCyan

@Composable
internal fun AnimatedVisibilityScope.UsernameWarningPanel(
    usernameInput: MutableState<String>,
    usernameWarning: MutableState<String?>
) {
        // Fill and border use the amber accent at 15% and 40% opacity, keeping the card lighter
        // than its full-strength amber text.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            color = StrangleAmber.copy(alpha = 0.15f),
            border = BorderStroke(1.dp, StrangleAmber.copy(alpha = 0.4f))
        ) {
            Column(
                modifier = Modifier.padding(10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // A null warning renders as empty text instead of removing the line.
                Text(
                    text = usernameWarning.value ?: "",
                    color = StrangleAmber,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "Generate a unique username for me",
                    color = StrangleCyan,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable {
                        // Replaces whatever the user typed; the warning state is left unchanged
                        // here.
                        usernameInput.value = UsernameGenerator.generateRandomStrangerName()
                    }
                )
            }
        }
    }
