package com.jetbrains.toolbox.frontend

import com.jetbrains.toolbox.settings.SelfSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.RemoteService
import kotlinx.rpc.annotations.Rpc

/**
 * Shared streams of settings and dark-theme state.
 */
@Rpc
interface ToolboxFrontendCommonRpcs : RemoteService {
    val settingsFlow: Flow<SelfSettings>
    val darkThemeFlow: Flow<Boolean>
}
