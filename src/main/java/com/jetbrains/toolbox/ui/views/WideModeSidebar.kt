/*
 * Builds the fixed-width sidebar of the wide layout: a column of clickable entries that navigate
 * to screens, grouped by separators, with the signed-in account and the main menu pinned at the
 * bottom. WideModeSidebar fixes the order: Recents, then entity-registered items placed after
 * Recents, then Local, then gateway providers when the integration flag is on, then Settings and
 * Plugins. Each entry is drawn by SidebarItem, which takes the navigator from a composition local
 * and calls navigate with its screen on click. Provider entries recompose when the list view
 * model's state emits, and Account recomposes when either account manager's active account
 * changes.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.entities
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.gateway.images.GatewayImageKeys
import com.jetbrains.toolbox.platform.ui.images.Image
import com.jetbrains.toolbox.platform.ui.images.image
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalGatewayIntegration
import com.jetbrains.toolbox.ui.components.layout.ViewSeparator
import com.jetbrains.toolbox.ui.components.layout.ViewTopSpacer
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.rhizome.SidebarItemEntity
import com.jetbrains.toolbox.viewmodel.ProvidersListViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel

import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.defaultIconContainerSize
import org.jetbrains.crystal.LocalIslandColor
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.geometry.getUnit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Lays the entries out in a 205 dp column that fills the available height. The column's background
 * is the current island color.
 */
@Composable
fun WideModeSidebar(listViewModel: ProvidersListViewModel, selfUpdateViewModel: SelfUpdateViewModel) {

    Column(
        modifier = Modifier.width(205.dp).fillMaxHeight()
            .background(color = LocalIslandColor.current.current),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ViewTopSpacer()
        val islandPaddingComponents = getUnit(2.5)
        VerticalZebra(
            modifier = Modifier.padding(
                start = getUnit(1),
                top = islandPaddingComponents,
                end = getUnit(1),
                bottom = getUnit(1)
            ),
            spacing = getUnit(0.5),
        ) {
            SidebarItem(
                text = "Recents",
                iconSource = GatewayImageKeys.running.image,
                screen = Screen.Recents
            )
            // Queries rhizome entities whose position attribute equals AfterRecents and adds one
            // entry per result, in the order the query returns them. Each entry uses the entity's
            // stored text, icon and screen.
            val itemsAfterRecents =
                entities(SidebarItemEntity.PositionAttr, SidebarItemEntity.PositionToDisplay.AfterRecents)

            itemsAfterRecents.forEach {
                SidebarItem(
                    text = it.text,
                    iconSource = it.iconSource,
                    screen = it.screen,
                )
            }

            SidebarSeparator()

            SidebarItem(
                text = "Local",
                iconSource = GatewayImageKeys.local.image,
                screen = Screen.Main
            )

            SidebarSeparator()

            // Provider entries and their trailing separator are composed only while the gateway
            // integration local is true. When it is false, the flow below is not collected at all.
            if (LocalGatewayIntegration.current) {
                // collectAsState subscribes to the view model's state, so adding or removing a
                // provider recomposes this block.
                val providers by listViewModel.state.collectAsState()

                providers.forEach { provider ->
                    SidebarItem(
                        text = provider.description,
                        iconSource = provider.icon,
                        screen = Screen.GatewayProvider(provider.providerId)
                    )
                }

                // Skipping the separator for an empty list prevents two separators from appearing
                // back to back after Local.
                if (providers.isNotEmpty()) {
                    SidebarSeparator()
                }
            }


            SidebarItem(
                text = "Settings",
                iconSource = GatewayImageKeys.settings.image,
                screen = Screen.Settings()
            )

            SidebarItem(
                text = "Plugins",
                iconSource = GatewayImageKeys.plugin.image,
                screen = Screen.GatewayPlugins
            )

            // The weighted spacer absorbs the zebra's leftover height, which pushes the account
            // and menu row to the bottom edge.
            Spacer(Modifier.weight(1f))

            val zebraPadding = getUnit(1)
            HorizontalZebra(
                spacing = getUnit(1),
                modifier = Modifier.padding(zebraPadding).fillMaxWidth()
            ) {
                alignedByBaseline {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Account(LocalAccountManager.current)
                    }
                }
                // Takes the row's free width so the account sits at the start and the main menu at
                // the end.
                Spacer(Modifier.weight(1f))
                alignedByBaseline {
                    MainMenu(selfUpdateViewModel)
                }
            }
        }
    }
}

/**
 * Shows the enterprise account first whenever one is active, even if a JBA account is also active.
 * With neither account active, it shows plain "Log in" text, which has no click handler here.
 */
@Composable
internal fun Account(account: AccountManager) {
    val jba = account.jba.activeAccount.collectAsState().value
    val enterpriseAccount = account.enterprise.activeAccount.collectAsState().value

    if (enterpriseAccount != null) {
        val enterpriseFullName = enterpriseAccount.fullName

        // The enterprise full name serves as both label and avatar seed, with no fallback when it
        // is empty.
        Avatar(
            text = enterpriseFullName,
            seed = enterpriseFullName,
            size = getUnit(2.5),
        )
        Spacer(modifier = Modifier.width(getUnit(1)))
        Text(
            text = enterpriseFullName,
        )
    } else if (jba != null) {
        val userEmail = jba.email
        val userFullName = jba.fullName
        // Fall back to the e-mail when the account has no full name
        val avatarName = if (userFullName.isEmpty()) userEmail else userFullName

        Avatar(
            text = avatarName,
            seed = userEmail,
            size = getUnit(2.5),
        )
        Spacer(modifier = Modifier.width(getUnit(1)))
        Text(
            text = avatarName,
        )
    } else {
        Text(
            text = "Log in",
        )
    }

}

/**
 * Renders one full-width clickable row: an optional tinted icon followed by the label, which
 * navigates to the given screen when clicked.
 */
@Composable
private fun SidebarItem(text: String, iconSource: Image?, screen: Screen) {
    val navigator = LocalNavigator.current
    val modifier = Modifier.cursor(PointerIcon.Hand)

    // Remembered so pressed and hovered state survives recomposition instead of resetting on every
    // redraw.
    val interactionSource = remember { MutableInteractionSource() }
    val indication = LocalIndication.current
    // The click lambda is rebuilt only when the navigator or the screen differs by equality from
    // the previous composition. Padding is applied after clickable, so the padded area is part of
    // the click target.
    val itemModifier = modifier.clickable(
        interactionSource = interactionSource,
        indication = indication,
        onClick = remember(navigator, screen) {
            { navigator.navigate(screen) }
        }
    ).fillMaxWidth()
        .padding(horizontal = getUnit(1), vertical = getUnit(0.75))

    Row(
        modifier = itemModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null icon drops both the icon and its 0.5 unit gap, so the text starts right at the
        // row's padding.
        if (iconSource != null) {
            Icon(
                image = iconSource,
                tint = CrystalPalette.General.primaryText.current,
                containerSize = defaultIconContainerSize,
            )
            Spacer(modifier = Modifier.width(getUnit(0.5)))
        }
        Text(
            text = text,
            style = MaterialTheme.typography.body1,
            fontWeight = FontWeight.Normal
        )
    }
}

/**
 * Draws a divider with one unit of vertical padding above and below it, separating the sidebar's
 * groups.
 */
@Composable
private fun SidebarSeparator() {
    ViewSeparator(PaddingValues(vertical = getUnit(1)))
}
