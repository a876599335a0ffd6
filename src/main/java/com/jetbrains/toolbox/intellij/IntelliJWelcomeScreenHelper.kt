/*
 * Opens an IntelliJ welcome-screen dialog by launching the tool on a given channel with the
 * arguments showDialog and a dialog name, then suspending until the launch result is awaited. A
 * tool qualifies only if it carries an IntelliJ extension.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.launcher.ToolWelcomeScreenHelper
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.InstalledTool

/**
 * Capability to show welcome screen dialogs.
 */
class IntelliJWelcomeScreenHelper(private val launcher: ToolLauncher) : ToolWelcomeScreenHelper {
    private val buildsWithWelcomeScreenVersionCutoff: BuildNumber = BuildNumber("241.13181")

    override fun isApplicable(tool: InstalledTool): Boolean = tool.intellijExtension != null

    override suspend fun showWelcomeScreenDialog(channel: String, dialog: ToolWelcomeScreenHelper.WelcomeScreenDialog) {
        // Example: Plugins on a channel launches that channel with the arguments showDialog,
        // plugins.
        launcher.launchTool(
            channelId = ChannelId(channel),
            launchArguments = listOf("showDialog", getDialogName(dialog))
        ).await()
    }

    private fun getDialogName(dialog: ToolWelcomeScreenHelper.WelcomeScreenDialog): String {
        // This when has no else branch, so adding a dialog value breaks compilation until it gets
        // a name here.
        return when (dialog) {
            ToolWelcomeScreenHelper.WelcomeScreenDialog.NewProject -> "newProject"
            ToolWelcomeScreenHelper.WelcomeScreenDialog.OpenProject -> "openProject"
            ToolWelcomeScreenHelper.WelcomeScreenDialog.VcsCheckout -> "vcsCheckout"
            ToolWelcomeScreenHelper.WelcomeScreenDialog.Settings -> "settings"
            ToolWelcomeScreenHelper.WelcomeScreenDialog.Plugins -> "plugins"
        }
    }
}
