/*
 * Mirrors the app-wide "update all tools automatically" setting onto each tool channel's
 * autoUpdate flag. On construction, a coroutine in the given scope watches that one boolean, skips
 * its starting value and applies each later value to every channel except the app's own. The
 * default scope runs on the IO dispatcher with a supervisor job.
 */
package com.jetbrains.toolbox.subscriptions

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

class AutoUpdateToolsAppSettingSubscription(
    private val settings: StateFlow<SelfSettings>,
    private val toolManager: ToolManager,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    private fun setAutoUpdateAllTools(updateAllAutomatically: Boolean) {
        // Covers only channels present in the model at call time. Channels added afterwards keep
        // their own autoUpdate value, and the app's own channel follows the app's update setting.
        toolManager.model.value
            .keys
            .minus(WellKnownChannelId.Toolbox)
            .forEach { channelId: ChannelId ->
                toolManager.changeChannelSettings(channelId) { channel: Channel ->
                    channel.copy(autoUpdate = updateAllAutomatically)
                }
            }
    }

    init {
        scope.launch {
            // Because drop(1) skips the value current at subscription, creating this object never
            // overwrites per-channel choices; only a later change of the setting does.
            settings
                .mapState { it.tools.updateAllAutomatically }
                .drop(1)
                .collectLatest(::setAutoUpdateAllTools)
        }
    }
}
