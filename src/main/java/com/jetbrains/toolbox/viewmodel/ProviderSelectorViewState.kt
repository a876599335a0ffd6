/*
 * Immutable data for one dev environment provider entry: id, name, an optional icon, and update
 * and bundled flags.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.platform.ui.images.Image

data class ProviderSelectorViewState(
    val id: DevEnvironmentProviderId,
    val name: String,
    val icon: Image?,
    val updateAvailable: Boolean,
    val isBundled: Boolean
)
