/*
 * Declares what an environment view reads: observable state, an optional rename callback, optional
 * view configuration, extra details and features fetched by suspending.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.ViewContentConfig
import kotlinx.coroutines.flow.StateFlow

interface DevEnvironmentViewModel {

    val state: StateFlow<RemoteEnvironmentViewState>

    /**
     * Nullable, so a view can check for a rename callback before offering renaming; it takes the
     * new name.
     */
    val renameCallback: ((String) -> Unit)?

    val viewConfig: ViewContentConfig?

    suspend fun getFeatures(): List<DevEnvironmentFeature>

    val additionalInformation: Map<LocalizableString, String>
}
