package com.dorleto.app.core.util

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dorleto.app.ui.theme.StrangleButtonGradient

/**
 * Round user avatar: the picture when AvatarHelper takes it for a real one, otherwise the name's
 * initial. Callers name the picture avatarUrl or imageUrl and the name username or displayName;
 * the second of each pair defaults to the first. Clickable only when onClick is given.
 */
@Composable
fun StrangleUserAvatar(
    avatarUrl: String? = null,
    username: String = "",
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    showBorder: Boolean = false,
    borderWidth: Dp = 2.dp,
    borderBrush: Brush = StrangleButtonGradient,
    onClick: (() -> Unit)? = null,
    imageUrl: String? = avatarUrl,
    displayName: String = username,
) {
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .then(if (showBorder) Modifier.border(borderWidth, borderBrush, CircleShape) else Modifier)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        val model = remember(imageUrl) { AvatarHelper.resolveAvatarModel(imageUrl) }
        if (model != null) {
            AsyncImage(model = model, contentDescription = displayName, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            AvatarFallbackInitial(displayName.take(1).uppercase(), (size.value * 0.4f).sp)
        }
    }
}

/** Re-invokes StrangleUserAvatar with the arguments StrangleUserAvatarCall holds. */
@Composable
internal fun callStrangleUserAvatar(url: String?, name: String, modifier: Modifier, size: Dp, showBorder: Boolean, borderWidth: Dp, borderBrush: Brush, onClick: (() -> Unit)?) =
    StrangleUserAvatar(url, name, modifier, size, showBorder, borderWidth, borderBrush, onClick)
