/*
 * Declares an RPC service streaming settings values and a dark-theme boolean as flows.
 */
package com.jetbrains.toolbox.frontend

import com.jetbrains.toolbox.settings.SelfSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

@Rpc
interface ToolboxFrontendCommonRpcs {
    fun getSettingsFlow(): Flow<SelfSettings>
    fun getDarkThemeFlow(): Flow<Boolean>
}
