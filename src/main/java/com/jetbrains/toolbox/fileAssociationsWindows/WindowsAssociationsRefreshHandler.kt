/*
 * On each tool refresh, reads the channel's generated progId and passes it, with the launch
 * command, installation directory, supported extensions and the user's `createFileAssociations`
 * setting, to `ensureAppAndAssociationsRegistered`. If no progId exists yet, it logs a warning and
 * skips registration. In every case the same `toolInstance` is returned unchanged.
 */
package com.jetbrains.toolbox.fileAssociationsWindows

import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.launchCommand
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger

/**
 * Creates file associations for tool
 */
internal class WindowsAssociationsRefreshHandler(
	private val windowsAssociations: WindowsAssociations,
	private val settings: StateFlow<SelfSettings>
) : OsIntegration, ToolRefreshHandler {
	override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
		val windowsProgIdChannelExtension = toolInstance.channel.windowsProgIdChannelExtension?.value
		val command = toolInstance.launchCommand

		if (windowsProgIdChannelExtension == null) {
			Logger.warn("Can't find windowsProgIdChannelExtension, it should be already generated, skipping file associations ensuring")
			return toolInstance
		}

		// `settings.value` is read on every refresh, so a changed setting takes effect at the next
		// refresh. Extensions and non-standard args are null when the tool has no file-association
		// support. The change callback does nothing, and no backup portable app is ever added.
		ensureAppAndAssociationsRegistered(
			associations = windowsAssociations,
			createFileAssociations = settings.value.tools.createFileAssociations,
			progId = windowsProgIdChannelExtension,
			command = command,
			installationDirectory = toolInstance.channel.installationDirectory,
			hasFileAssociations = toolInstance.tool.fileAssociationsSupport != null,
			extensionsWithoutDot = toolInstance.tool.fileAssociationsSupport?.extensionsWithoutDot,
			nonStandardArgs = toolInstance.tool.fileAssociationsSupport?.nonStandardArgsForFileOpening,
			identifierForRegistry = toolInstance.channel.displayNameWithVersion(toolInstance.tool),
			onAssociationsChanged = { },
			shouldAddBackupPortableApp = { false }
		)

		return toolInstance
	}
}
