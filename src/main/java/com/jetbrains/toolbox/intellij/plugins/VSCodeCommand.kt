/*
 * Builds the label and argument list for the VSCode command-line operations used by the plugin
 * code: listing, installing and uninstalling extensions.
 */
package com.jetbrains.toolbox.intellij.plugins

data class VSCodeCommand(
    val name: String,
    val args: List<String>
) {
    companion object {
        fun listExtensions(): VSCodeCommand {
            return VSCodeCommand(
                name = "list VSCode plugins",
                args = listOf("--list-extensions")
            )
        }

        fun installExtension(pluginId: String, pathOrId: String): VSCodeCommand {
            // pathOrId is either a downloaded .vsix file path or a bare extension ID, and the CLI
            // accepts both; pluginId only feeds the label.
            return VSCodeCommand(
                name = "install Visual Studio Code plugin $pluginId",
                args = listOf("--force", "--install-extension", pathOrId)
            )
        }

        fun unInstallExtension(pluginId: String): VSCodeCommand {
            return VSCodeCommand(
                name = "uninstall Visual Studio Code plugin $pluginId",
                args = listOf("--force", "--uninstall-extension", pluginId)
            )
        }
    }
}
