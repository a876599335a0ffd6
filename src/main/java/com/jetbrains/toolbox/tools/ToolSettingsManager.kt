/*
 * Declares suspend operations to observe and change per-channel tool settings: flows of compact
 * and full settings, log lookup, a setter per field, reset and vm options editing, with error
 * types about a vm options file.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.IDEDirectories
import kotlinx.coroutines.flow.StateFlow
import okio.Path

interface ToolSettingsManager {

    /**
     * One flow covers every channel, keyed by channel id.
     */
    suspend fun getCompactSettings(): StateFlow<Map<ChannelId, CompactToolSettings>>

    /**
     * The flow's value is nullable, so collectors must handle a null settings value.
     */
    suspend fun getSettings(channelId: ChannelId): StateFlow<ToolSettings?>

    suspend fun logsExist(channelId: ChannelId): Boolean

    /**
     * The result is nullable, so callers must handle a missing logs path.
     */
    suspend fun getLogs(channelId: ChannelId): Path?

    suspend fun resetSettings(channelId: ChannelId): Unit

    suspend fun setAutoUpdate(channelId: ChannelId, autoUpdate: Boolean): Unit

    suspend fun setCustomName(channelId: ChannelId, customName: String): Unit

    suspend fun setUpdateToOption(channelId: ChannelId, option: Int): Unit

    suspend fun setRunAsAdministrator(channelId: ChannelId, runAsAdministrator: Boolean): Unit

    suspend fun setRunInSplitMode(channelId: ChannelId, runInSplitMode: Boolean): Unit

    suspend fun setKeepUsingVersionToggle(channelId: ChannelId, keepUsingVersionToggle: Boolean): Unit

    suspend fun setShellLauncherName(channelId: ChannelId, name: String): Unit

    suspend fun setIntelliJSettings(channelId: ChannelId, useDefaultVmOptions: Boolean, xmx: String, ideDirectories: IDEDirectories): Unit

    suspend fun editVmOptions(channelId: ChannelId): Unit

    companion object {
        /**
         * Extending Throwable lets these errors be thrown and caught; each subclass supplies its
         * own message.
         */
        sealed class VMOptionsError : Throwable() {
            data class VMOptionsFileNotFound(val path: Path) : VMOptionsError() {
                /**
                 * The message embeds the path through its string form.
                 */
                override val message: String = "File $path doesn't exist"
            }

            /**
             * As a data object this is one shared instance with no fields.
             */
            data object VMOptionsMissing : VMOptionsError() {
                override val message: String = "VMOptions file not found"
            }
        }
    }
}
