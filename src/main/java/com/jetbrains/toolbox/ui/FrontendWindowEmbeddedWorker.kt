/*
 * On construction, starts a coroutine that runs the embedded frontend window worker loop whenever
 * the separate frontend process should not be used. The decision combines a kernel query with the
 * internal-settings flag. The query checks that the frontend process is allowed and that at least
 * one dialog entity exists. The worker is created lazily, only when the loop first has to run.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.frontend.FrontendDialogEntity
import com.jetbrains.toolbox.frontend.FrontendSettingsEntity
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.frontend.FrontendWindowWorker

import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class FrontendWindowEmbeddedWorker(
    settingsManager: SettingsManager,
    frontendWindowWorkerLazy: Lazy<FrontendWindowWorker>,
    scope: CoroutineScope,
) {
    init {
        scope.launch {
            val internalEnabled = settingsManager.settings.mapState { it.internal.enabled }
            query {
                FrontendSettingsEntity.allowFrontendProcess && FrontendDialogEntity.all().isNotEmpty()
            }
                .asValuesFlow()
                .combine(internalEnabled) { dialogExists, internalEnabled ->
                    dialogExists && internalEnabled
                }
                .distinctUntilChanged()
                .collectLatest { useFrontendProcess ->
                    // The embedded worker loop runs only while the frontend process is not used
                    if (!useFrontendProcess) {
                        // collectLatest cancels a running workerLoop once the value flips to true
                        // and restarts it when the value returns to false. distinctUntilChanged
                        // stops repeated equal values from restarting it.
                        frontendWindowWorkerLazy.value.workerLoop()
                    }
                }
        }
    }
}
