/*
 * Builds the Compose pieces of the main view: the app logo, provider menu items, provider list
 * rows with update indicators, and the Main screen that puts them together. Provider rows show the
 * provider's own image, or an avatar seeded by its id when it has none. Each row places one update
 * indicator, either after the name or as a badge on the icon, depending on the notification type.
 * Main reads the installed-tools state from its view model through collectAsState and passes the
 * update count into the tabbed body. It fills the tools tab with ToolsList and stacks the
 * enterprise dialogs over the body.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.gateway.images.GatewayImageKeys
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.ui.APP_VERTICAL_PADDING
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.EnterpriseDialogs
import com.jetbrains.toolbox.ui.components.layout.ViewTopSpacer
import com.jetbrains.toolbox.ui.components.tools.ToolsList
import com.jetbrains.toolbox.viewmodel.MainTabsViewModel
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewState
import com.jetbrains.toolbox.viewmodel.ToolboxVersionUpdateDialogViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.EnterpriseLicenseLimitDialogViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.decorations.focusClearer
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette

private val wellKnownProviderOrder = listOf("local", "ssh", "spaceport", "dummy")

/**
 * Size of the update badge drawn on the bottom-end corner of a provider icon in ProvidersListItem.
 */
internal val DefaultBadgeSize = 0.75.unit

internal val ProgressBadgeSize = 1.unit

// 应用logo图像
@Composable
internal fun AppLogoImage() {
    val logoWidth = 1.5.unit
    HorizontalZebra(logoWidth, Modifier.padding(1.unit), Alignment.CenterVertically) {
        // The logo fills the row height and is tinted with the theme's primary text colour.
        Icon(
            GatewayImageKeys.logo,
            contentDescription = null,
            modifier = Modifier.fillMaxHeight(),
            tint = CrystalPalette.General.primaryText.current
        )
    }
}

@Composable
private fun ProvidersMenuItem(
    text: String,
    icon: ImageKey,
    modifier: Modifier = Modifier,
) {
    HorizontalZebra(1.unit, modifier) {
        // Wrapping the icon lets it line up on the text baseline instead of the top of the row;
        // fillMaxSize makes it take the whole slot it is given.
        alignedByBaseline {
            Icon(icon, contentDescription = null, modifier = Modifier.fillMaxSize())
        }
        Text(text, modifier = Modifier.alignByBaseline())
    }
}

// 最近使用项
@Composable
fun RecentsMenuItem() {
    val i18n = LocalI18n.current
    // The label goes through LocalI18n, so it follows the current locale.
    ProvidersMenuItem(i18n.tr("Recents"), GatewayImageKeys.running)
}

// 提供者列表项图标
@Composable
private fun ProvidersListItemIcon(
    provider: ProviderSelectorViewState,
    imageSize: Dp = 2.unit,
) {
    // If the provider has an image, it is drawn at imageSize and tinted with the primary text
    // colour; otherwise an avatar is built from its name.
    provider.icon?.let { img ->
        Image(
            img,
            contentDescription = null,
            modifier = Modifier.size(imageSize),
            colorFilter = ColorFilter.tint(CrystalPalette.General.primaryText.current),
        )
    } ?: run {
        // Seeding with the provider id ties the avatar to the provider rather than to its display
        // name.
        Avatar(provider.name, seed = provider.id.id, size = imageSize, avatarShape = MaterialTheme.shapes.small)
    }
}

// 提供者列表项更新图标
@Composable
fun ProviderListItemUpdateIcon(modifier: Modifier = Modifier) {
    // The caller's modifier decides size and position, so the same icon serves as a corner badge
    // and as an inline icon.
    Icon(
        GatewayImageKeys.update,
        contentDescription = null,
        tint = CrystalPalette.Blues.primaryAccent.current,
        modifier = modifier
    )
}

@Composable
fun ProvidersListItem(
    provider: ProviderSelectorViewState,
    updateNotificationType: ProviderUpdateNotification,
    modifier: Modifier = Modifier,
    forceUpdateNotification: Boolean = false,
) {
    // forceUpdateNotification shows the indicator even when the provider reports no update; for
    // example, updateAvailable false with force true still gives true.
    val updateAvailable = provider.updateAvailable || forceUpdateNotification

    HorizontalZebra(1.unit, modifier) {
        alignedByBaseline {
            // A Box lets the badge be drawn over the icon at its bottom-end corner.
            Box {
                ProvidersListItemIcon(provider)
                // Badge on the provider icon when the update is not shown inline
                if (updateAvailable && updateNotificationType != ProviderUpdateNotification.InlineIcon) {
                    ProviderListItemUpdateIcon(Modifier.size(DefaultBadgeSize).align(Alignment.BottomEnd))
                }
            }
        }
        // This check and the badge check above are opposites, so at most one indicator is drawn
        // per row.
        if (updateAvailable && updateNotificationType == ProviderUpdateNotification.InlineIcon) {
            MenuItemTextWithIcon(provider.name, Modifier.alignByBaseline()) {
                ProviderListItemUpdateIcon(it)
            }
        } else {
            Text(provider.name, modifier = Modifier.alignByBaseline())
        }
    }
}

@Composable
fun Main(
  wideLayout: Boolean,
  tabs: MainTabsViewModel,
  tools: ToolsListViewModel,
  recentProjects: ProjectListViewModel,
  providerSelector: ProviderSelectorViewModel,
  updateButtonViewModel: SelfUpdateViewModel,
  localToolboxUpdate: ToolboxVersionUpdateDialogViewModel,
  enterpriseLicenseLimit: EnterpriseLicenseLimitDialogViewModel
) {
  Column(
    modifier = Modifier.focusClearer(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    ViewTopSpacer()

    // The narrow layout shows its own header above the tabs
    if (!wideLayout) {
      // The narrow layout gets its own header with the self-update and provider selector controls.
      NarrowMainHeader(updateButtonViewModel, providerSelector)
      Spacer(Modifier.height(APP_VERTICAL_PADDING))
    }

    Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
      // collectAsState makes Main recompose when the installed-tools state changes, which keeps
      // updatesCount current.
      val toolsState = tools.installed.collectAsState().value
      val updatesCount = toolsState.updatesCount
      // The lambda supplies the tools-tab content; the current filter text narrows the list, and
      // the tab's scroll state is passed through.
      MainPageBodyWithTabs(updatesCount, tabs, recentProjects) { toolFilter, toolsListScrollState, emptyToolFilter ->
        ToolsList(
          tools,
          toolFilter.text,
          toolsListScrollState,
          {},
          emptyToolFilter,
          emptyToolFilter,
          false
        )
      }
      // EnterpriseDialogs comes after the body in the same Box, so it is drawn on top of the tabs.
      EnterpriseDialogs(localToolboxUpdate, enterpriseLicenseLimit)
    }
  }
}
