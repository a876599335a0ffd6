package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateIcons
import com.jetbrains.toolbox.gateway.images.GatewayImageKeys
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.theme.WithContentColor
import org.jetbrains.crystal.theme.body3

@Composable
fun ConnectionStatus(status: ConnectionStatus, modifier: Modifier = Modifier) {
    val finalContentColor by animateColorAsState(status.color.current, defaultTween())
    val finalBackgroundColor by animateColorAsState(status.background.current, defaultTween())
    // Narrower padding while active because the label is hidden and only the icon remains.
    val finalHorizontalPadding by animateDpAsState(if (status.isActive) 0.5.unit else 0.75.unit, defaultTween())

    WithContentColor(
        finalContentColor,
        LocalTextStyle provides MaterialTheme.typography.body3
    ) {
        HorizontalZebra(
            3.dp,
            modifier.background(finalBackgroundColor, RoundedCornerShape(11.dp)).padding(
                horizontal = finalHorizontalPadding
            ).height(18.dp),
            Alignment.CenterVertically
        ) {
            ConnectionStatusIcon(status)
            ConnectionStatusText(status)
        }
    }
}

@Composable
private fun ConnectionStatusIcon(status: ConnectionStatus) {
    // Uses the font size number as dp so icons follow the text style.
    val defaultSize = LocalTextStyle.current.fontSize.value.dp
    // The spinner is one unit smaller than the text size, e.g. a 12sp body style gives 11dp, since
    // its stroke draws inside the box.
    val connectingSize = (LocalTextStyle.current.fontSize.value - 1).dp

    when (status.icon) {
        EnvironmentStateIcons.Connecting  -> CircularProgressIndicator(
            Modifier.size(
                connectingSize
            ), LocalContentColor.current.copy(alpha = LocalContentAlpha.current), 1.dp
        )
        EnvironmentStateIcons.Active      -> Icon(
            GatewayImageKeys.connectionActive,
            size = defaultSize
        )
        EnvironmentStateIcons.Error       -> Icon(
            GatewayImageKeys.error,
            size = defaultSize
        )
        EnvironmentStateIcons.Hibernated  -> Icon(
            GatewayImageKeys.connectionHibernated,
            size = defaultSize
        )
        EnvironmentStateIcons.Offline     -> Icon(
            GatewayImageKeys.offline,
            size = defaultSize
        )
        // Emits nothing, so only the text is laid out.
        EnvironmentStateIcons.NoIcon      -> Unit
    }
}

@Composable
private fun ConnectionStatusText(status: ConnectionStatus) {
    val i18n = LocalI18n.current
    // Seeded once from the first status; later changes arrive only through the effect below.
    var displayedText by remember { mutableStateOf(status.text.localize(i18n)) }
    // The label is shown only while the status is not active, so an active status shows just the
    // icon.
    FadeInOut(
        !status.isActive,
        enter = fadeIn(defaultTween()) + expandHorizontally(defaultTween()),
        exit = fadeOut(defaultTween()) + shrinkHorizontally(defaultTween()),
    ) {
        Text(displayedText)
    }

    // Restarts only when status.text changes, so a new status with the same text leaves the label
    // alone; a text change during the delay cancels the pending update and only the latest text is
    // shown.
    LaunchedEffect(status.text, remember<suspend CoroutineScope.() -> Unit>(status, i18n) {
        {
            val finalText = status.text.localize(i18n)
            if (status.isActive) {
                // Keep the previous text while the label fades out
                delay(250)
            }
            displayedText = finalText
        }
    })
}
