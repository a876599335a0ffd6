/*
 * Renders a back link that can fire in two ways, by mouse click or by the navigateBack hotkey, and
 * tells the caller which one through a FusEnums.UIGenerator value. NavigateBackLink connects it to
 * the navigator from the composition and passes that value on to navigator.back.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.images.GatewayImageKeys
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.navigateBack

import org.jetbrains.crystal.BoxWithHotkey
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.unit

@Composable
fun BackLink(
    label: LocalizableString = trl("Back"),
    modifier: Modifier = Modifier,
    onClick: (FusEnums.UIGenerator) -> Unit,
) {
    val i18n = LocalI18n.current

    // Both paths call the same onClick and differ only in the HOTKEY or MOUSE tag. The tooltip and
    // the link text localize the same label.
    BoxWithHotkey(
        hotkey = navigateBack,
        tooltip = label.localize(i18n),
        modifier = modifier,
        action = { onClick(FusEnums.UIGenerator.HOTKEY) }
    ) {
        Link(
            text = label.localize(i18n),
            leadingIcon = GatewayImageKeys.chevronLeft,
            onClick = { onClick(FusEnums.UIGenerator.MOUSE) },
        )
    }
}

@Composable
fun NavigateBackLink(modifier: Modifier = Modifier) {
    val navigator = LocalNavigator.current
    BackLink(navigator.backLabel, modifier) { uiGenerator -> navigator.back(generator = uiGenerator) }
}
