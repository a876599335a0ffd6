/*
 * Picks the provider selector's anchor content: the recents item when no provider is selected,
 * otherwise the selected provider's list item with icon-badge notification, passing
 * anyProviderUpdateAvailable as forceUpdateNotification.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewState

@Composable
internal fun ProvidersSelectorAnchorContent(
  selectedProvider: ProviderSelectorViewState?,
  anyProviderUpdateAvailable: Boolean,
) {
  if (selectedProvider == null) {
    RecentsMenuItem()
  } else {
    ProvidersListItem(
      provider = selectedProvider,
      updateNotificationType = ProviderUpdateNotification.IconBadge,
      forceUpdateNotification = anyProviderUpdateAvailable,
    )
  }
}
