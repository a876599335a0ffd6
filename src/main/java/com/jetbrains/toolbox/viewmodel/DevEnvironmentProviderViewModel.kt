/*
 * Declares the view-model contract behind a provider page: callers observe state, report
 * visibility, and trigger refreshes, form toggling, error display and plugin updates.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

interface DevEnvironmentProviderViewModel {

    /**
     * Refreshes the provider page content in the given [scope].
     */
    fun refreshProviderPage(scope: CoroutineScope)

    fun toggleNewEnvironmentForm()

    val state: StateFlow<ProviderViewState>

    fun notifyProviderVisible(visible: Boolean)

    /**
     * Returns an AutoCloseable handle tied to the given environment's visibility.
     */
    fun notifyEnvironmentVisible(environmentId: DevEnvironmentId): AutoCloseable

    /**
     * Suspends until the error display yields a SnackbarResult.
     */
    suspend fun showGenericError(throwable: Throwable): SnackbarResult

    fun installPluginUpdate()
}
