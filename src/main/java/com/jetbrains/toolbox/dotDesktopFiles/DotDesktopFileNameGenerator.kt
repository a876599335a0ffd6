/*
 * Gives a tool instance's channel its .desktop file name once. If the channel has no
 * DotDesktopFileChannelExtension yet, the name is built from the feed's StartupWMClass, or else
 * the tool name, plus a random UUID. The refresher and the uninstall handler below resolve this
 * name against the shared .desktop directory.
 */
package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator
import kotlinx.coroutines.flow.StateFlow
import okio.Path.Companion.toPath
import java.util.UUID

class DotDesktopFileNameGenerator(
    private val availableTools: StateFlow<AvailableTools>
) : UniversalToolConfigurator(), OsIntegration {
    override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
        return with(toolInstance) {
            // Keeping an existing extension keeps the name stable across repeated configure calls,
            // since regenerating would produce a new UUID each time.
            val updatedChannel = if (channel.extensions.any { it is DotDesktopFileChannelExtension }) {
                channel
            } else {
                val randomString = UUID.randomUUID().toString()

                // prefer the StartupWMClass from the feed over the tool name
                val toolFromFeed = availableTools.value.get(tool.toolId, tool.versionName, tool.buildNumber)
                val wmClassFromFeed = toolFromFeed?.build?.startupWmClass
                val dotDesktopFileNameBase = wmClassFromFeed ?: toolInstance.tool.toolName

                // For example, a feed class of "foo" gives "foo-<uuid>.desktop", so two installs
                // of the same tool get different files.
                val filename = "${dotDesktopFileNameBase}-${randomString}.desktop".toPath()
                channel.copy(extensions = channel.extensions + DotDesktopFileChannelExtension(filename))
            }

            // Only the channel is replaced; every other property of the instance is carried over
            // by copy.
            copy(channel = updatedChannel)
        }
    }
}
