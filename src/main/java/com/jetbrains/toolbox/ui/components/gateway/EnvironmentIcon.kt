/*
 * Draws an icon centred in a rounded box. The box's background and the icon's tint both come from
 * the connection status, read as theme values through current. The box gets its size from
 * modifier, or else fits the icon, and iconSize sets the icon's size.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.platform.ui.images.Image
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.geometry.unit

/**
 * An environment's icon on a square in the colour of its connection state.
 */
@Composable
fun EnvironmentIcon(
    icon: Image,
    connectionStatus: ConnectionStatus,
    modifier: Modifier = Modifier,
    iconSize: Dp = 1.unit,
    corderRadius: Dp = 0.5.unit,
) {
    Box(modifier.background(connectionStatus.background.current, RoundedCornerShape(corderRadius)), contentAlignment = Alignment.Center) {
        // A null contentDescription leaves the icon without an accessibility description, so any
        // status text must come from the surrounding content.
        Icon(icon, contentDescription = null, size = iconSize, tint = connectionStatus.color.current)
    }
}
