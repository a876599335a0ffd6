/*
 * Shows a dropdown for switching between the recents view, each dev-environment provider and the
 * provider management screen, and binds numbered shortcuts to the bundled providers. Providers
 * come from the view model's state flow and are grouped by sortProviders into bundled, external
 * and combined lists. The navigator's current screen decides which provider the anchor displays.
 * Menu clicks go through handleProvidersMenuClick or navigator.navigate, and a single hotkey list
 * feeds both the menu labels and the shortcut subscription.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import org.jetbrains.crystal.DisposableShortcutSubscription
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.Dropdown
import org.jetbrains.crystal.DropdownItem
import org.jetbrains.crystal.MenuSeparator
import org.jetbrains.crystal.SelectAnchor
import org.jetbrains.crystal.ShortcutSubscriptionScope
import org.jetbrains.crystal.input.Hotkey
import org.jetbrains.crystal.input.VK

@Composable
internal fun ProvidersSelector(
  viewModel: ProviderSelectorViewModel,
) {
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current

  // remember keeps the open flag across recompositions; the Dropdown and its anchor share this one
  // state object.
  val expandedState = remember { mutableStateOf(false) }

  val providers = sortProviders(viewModel.state.collectAsState().value)
  val currentScreen by navigator.current.collectAsState()

  // The Recents screen shows no provider. A remote screen shows its own provider, or the first
  // provider if its id is no longer listed. Any other screen shows the first provider, and an
  // empty list yields null.
  val selectedProvider = when(val navScreen = currentScreen) {
    is Screen.Recents -> null
    is Screen.RemoteScreen -> {
      providers.allProviders.firstOrNull { it.id == navScreen.providerId } ?: providers.allProviders.firstOrNull()
    }
    else -> providers.allProviders.firstOrNull()
  }

  // One numbered hotkey per bundled provider, in menu order
  val bundledProvidersHotkeys = providers.bundledProviders.mapIndexed { index, _ ->
    Hotkey(18, VK(index + 1))
  }

  // One flag marks pending updates on both the anchor and the management item.
  val anyProviderUpdateAvailable = providers.allProviders.any { it.updateAvailable }

  val providersMenuItems = buildList<DropdownItem> {
    add(
      MenuItem(
        accessibleContent = i18n.tr("Recents"),
        onClick = { handleProvidersMenuClick(navigator, DevEnvironmentProviderId("recents")) },
        content = { Text(i18n.tr("Recents")) }
      )
    )
    add(MenuSeparator())

    // The index links each item to the hotkey at the same position, so the third bundled provider
    // displays VK(3).
    providers.bundledProviders.forEachIndexed { index, selectorState ->
      add(
        MenuItem(
          accessibleContent = selectorState.name,
          content = {
            ProvidersListItemWithHotkey(selectorState,
                                        ProviderUpdateNotification.InlineIcon,
                                        bundledProvidersHotkeys[index])
          },
          onClick = { handleProvidersMenuClick(navigator, selectorState.id) },
        )
      )
    }

    if (providers.externalProviders.isNotEmpty()) {
      add(MenuSeparator())
      providers.externalProviders.forEach { selectorState ->
        add(
          MenuItem(
            accessibleContent = selectorState.name,
            content = {
              ProvidersListItem(selectorState, ProviderUpdateNotification.InlineIcon)
            },
            onClick = { handleProvidersMenuClick(navigator, selectorState.id) }
          )
        )
      }
    }
    // With no providers this separator is skipped, so the one after Recents is not doubled.
    if (providers.allProviders.isNotEmpty()) {
      add(MenuSeparator())
    }

    val menuText = i18n.tr("Manage providers…")
    add(
      MenuItem(
        accessibleContent = menuText,
        content = {
          if (anyProviderUpdateAvailable) {
            MenuItemTextWithIcon(menuText, icon = { Text("▴") })
          }else{
            Text(menuText)
          }
        },
        onClick = { navigator.navigate(Screen.GatewayPlugins) }
      )
    )

  }

  Dropdown(
    items = providersMenuItems,
    expandedState = expandedState,
    onValueChange = { (it as? MenuItem)?.onClick?.invoke() },
  ) {
    SelectAnchor(expandedState.value) {
      ProvidersSelectorAnchorContent(selectedProvider, anyProviderUpdateAvailable)
    }
  }

  // The hotkey list is the same one shown in the menu, so each shortcut matches the label of its
  // bundled item.
  DisposableShortcutSubscription(providers.bundledProviders, bundledProvidersHotkeys, navigator) {
    shortcutSubscription(providers, bundledProvidersHotkeys, navigator, this)
  }

}
