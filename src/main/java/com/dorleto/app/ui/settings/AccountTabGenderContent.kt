/*
 * Builds a read-only gender row for the account settings screen, drawn entirely from its
 * parameters with no state of its own. The main composable lays out three parts from left to
 * right: an icon tile picked by the isMale and isFemale flags, a weighted text column with the
 * title, a badge and a caption, and a circular trailing surface. genderColor tints the tile, the
 * icon and the badge, so they always match.
 */
package com.dorleto.app.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorleto.app.ui.auth.FemaleIcon
import com.dorleto.app.ui.auth.MaleIcon
import com.dorleto.app.ui.theme.StrangleColors
import com.dorleto.app.ui.theme.TextSecondary

// Gender row of the account tab: gender icon, title with badge, and a trailing circular surface.
@Composable
internal fun AccountTabGenderContent(genderColor: Color, colors: StrangleColors, isMale: Boolean, isFemale: Boolean, genderTitle: String) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Clip comes before background, so the 22% tint fills only the rounded 42dp tile.
            Box(
                modifier = Modifier.size(42.dp).clip(RoundedCornerShape(12.dp)).background(genderColor.copy(alpha = 0.22f)),
                contentAlignment = Alignment.Center
            ) {
                // isMale is checked first, so the male icon wins if both flags are true. With
                // neither flag set, a generic Person icon is shown, and its null description hides
                // it from screen readers.
                if (isMale) MaleIcon(genderColor, Modifier.size(24.dp))
                else if (isFemale) FemaleIcon(genderColor, Modifier.size(24.dp))
                else Icon(Icons.Default.Person, null, Modifier.size(24.dp), genderColor)
            }
            // weight(1f) gives this column all width left after the fixed tile and circle, which
            // pushes the circle to the row's end.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(genderTitle, color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                    // The Surface adds no inner padding, so the badge text pads itself.
                    Surface(shape = RoundedCornerShape(6.dp), color = genderColor.copy(alpha = 0.20f)) {
                        AccountTabGenderBadgeContent(genderColor)
                    }
                }
                Spacer(Modifier.height(2.dp))
                Text("Verified for opposite-gender matchmaking", color = colors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Normal)
            }
            // The 70% alpha surface plus a 1dp border makes the lock's circular frame.
            Surface(shape = CircleShape, color = colors.surface.copy(alpha = 0.70f), border = BorderStroke(1.dp, colors.border)) {
                AccountTabGenderTrailingContent()
            }
        }
    }

// Badge beside the gender title: the gender is verified, in the gender's colour.
@Composable
internal fun AccountTabGenderBadgeContent(genderColor: Color) {
    // The text uses the full genderColor over the Surface's 20% tint, so it stands out against its
    // own background.
    Text("VERIFIED", modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp), color = genderColor, fontSize = 9.sp, fontWeight = FontWeight.ExtraBold)
}

// Lock at the row's end: the gender can't be changed here.
@Composable
internal fun AccountTabGenderTrailingContent() {
    // The "Locked" description is read by accessibility services. An 8dp pad around a 14dp icon
    // makes a 30dp circle.
    Icon(Icons.Default.Lock, "Locked", Modifier.padding(8.dp).size(14.dp), TextSecondary)
}
