package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewState
import org.jetbrains.crystal.input.Hotkey

// Shows a providers list item wrapped in a menu entry bound to a hotkey.
@Composable
internal fun ProvidersListItemWithHotkey(
    provider: ProviderSelectorViewState,
    notificationType: ProviderUpdateNotification,
    hotkey: Hotkey,
    modifier: Modifier = Modifier
) {
    // The wrapper alone holds the hotkey binding.
    MenuItemWithHotkey(hotkey = hotkey) {
        // The caller's modifier goes to the inner item, not to the hotkey wrapper.
        ProvidersListItem(provider, notificationType, modifier)
    }
}
