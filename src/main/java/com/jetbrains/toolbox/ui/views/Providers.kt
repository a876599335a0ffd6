package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewState
import org.jetbrains.crystal.ShortcutSubscriptionScope
import org.jetbrains.crystal.input.Hotkey

/**
 * The provider selector's providers: the bundled ones (in the well-known order, each with its
 * numbered hotkey) and the ones that plugins add.
 */
data class Providers(
    val bundledProviders: List<ProviderSelectorViewState>,
    val externalProviders: List<ProviderSelectorViewState>,
) {
    val allProviders: List<ProviderSelectorViewState>
        get() = bundledProviders + externalProviders
}

/**
 * Where a provider's available update shows: a mark beside its name, or a badge on its icon.
 */
enum class ProviderUpdateNotification {
    InlineIcon,
    IconBadge,
}

/**
 * Opens what a provider menu entry names: the recent projects for "recents", else the provider's
 * environments.
 */
internal fun handleProvidersMenuClick(navigator: Navigator, providerId: DevEnvironmentProviderId) {
    if (providerId == DevEnvironmentProviderId("recents")) navigator.navigate(Screen.Recents)
    else navigator.navigate(Screen.GatewayProvider(providerId))
}

/**
 * Binds each bundled provider's hotkey to opening that provider.
 */
internal fun shortcutSubscription(
    providers: Providers,
    hotkeys: List<Hotkey>,
    navigator: Navigator,
    scope: ShortcutSubscriptionScope,
) {
    providers.bundledProviders.zip(hotkeys).forEach { (provider, hotkey) ->
        scope.addShortcut(hotkey) { handleProvidersMenuClick(navigator, provider.id) }
    }
}
