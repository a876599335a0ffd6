/*
 * On tool uninstall, removes the tool's app registration and file associations through
 * `deregisterAppAndAssociations`. Tools without file-association support return NotSupported
 * without touching anything.
 */
package com.jetbrains.toolbox.fileAssociationsWindows

import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import org.tinylog.kotlin.Logger

/**
 * After uninstall we need to deregister all associations and file associations
 */
internal class WindowsAssociationsUninstallHandler(
	private val windowsAssociations: WindowsAssociations
) : ToolUninstallHandler {

	override suspend fun onUninstall(toolInstance: ToolInstance): UninstallResult {
		val fileAssociationsSupport = toolInstance.tool.fileAssociationsSupport ?: return UninstallResult.NotSupported

		// A missing progId only logs a warning; the method still reports Success.
		val progId = toolInstance.channel.windowsProgIdChannelExtension?.value
		if (progId == null) {
			Logger.warn("Can't find windowsProgIdChannelExtension, it should be already generated, skipping file associations deregistering")
		} else {
			// The trailing lambda passed here is empty, so nothing extra runs after deregistering.
			deregisterAppAndAssociations(
				associations = windowsAssociations,
				progId = progId,
				installationDirectory = toolInstance.channel.installationDirectory,
				extensionsWithoutDot = fileAssociationsSupport.extensionsWithoutDot
			) { }
		}

		return UninstallResult.Success
	}
}
