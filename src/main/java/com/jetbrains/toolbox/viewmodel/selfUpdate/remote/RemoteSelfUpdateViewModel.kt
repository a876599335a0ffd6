/*
 * Gives a remote environment a self-update model that never changes. Its state is one fixed value:
 * no update running, none available, nothing downloaded, no options and no connections. Calling
 * either action throws instead of doing anything.
 */
package com.jetbrains.toolbox.viewmodel.selfUpdate.remote

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState

import kotlinx.coroutines.flow.StateFlow

class RemoteSelfUpdateViewModel : SelfUpdateViewModel {
    /**
     * The state is built once here, and nothing in this class emits a new value later. The empty
     * version texts, the empty option list and the selected index 0 stay as they are for the
     * object's lifetime.
     */
    override val state: StateFlow<SelfUpdateViewState> = SingleStateFlow(
        SelfUpdateViewState(
            updateRunning = false,
            updateAvailable = false,
            downloadingProgress = null,
            updateDownloaded = false,
            directoryIsNotWritable = false,
            version = "",
            nameAndVersion = "",
            whatsNew = null,
            updateToOptions = listOf(),
            selectedUpdateToOption = 0,
            activeConnectionsCount = 0,
            nonIdleTools = listOf(),
        )
    )

    /**
     * No notes: a remote environment's app has none to show here.
     */
    override val whatsNewInCurrentBuild: WhatsNew? = null

    override fun update(force: Boolean) = methodIsNotSupported()

    /**
     * The return type Nothing lets both overrides use this as their body whatever type they
     * declare. Kotlin's error() throws IllegalStateException, so any call to update or
     * changeUpdateTo fails at once.
     */
    private fun methodIsNotSupported(): Nothing = error("method is not supported")

    override fun changeUpdateTo(option: InstalledToolSettingsViewState.UpdateOption) =
        methodIsNotSupported()
}
