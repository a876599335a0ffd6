/*
 * One provider's row in the providers list: id, display text, optional icon and a privately held
 * single-environment id.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.platform.ui.images.Image

class ProvidersListViewState(
    val providerId: DevEnvironmentProviderId,
    val description: String,
    val icon: Image?,
    private val singleEnvironmentId: DevEnvironmentId?,
)
