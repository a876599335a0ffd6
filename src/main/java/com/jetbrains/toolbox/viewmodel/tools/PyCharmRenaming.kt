/*
 * Decides how PyCharm Community and Professional entries in the available and installed tool lists
 * show the move to a single PyCharm product, and supplies the localized tooltip and version-info
 * texts for that. Every visibility or renamed decision combines a tool-id check with
 * isRenameVersion applied to one version string: the stable, installed or pending-update version.
 * The object keeps no mutable state, so its methods can be called in any order.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.viewmodel.tools.impl.release

object PyCharmRenaming {
    /**
     * The two ids that every check compares against toolId: Community decides icon visibility,
     * Professional decides the renamed state.
     */
    private val pycharmCommunity = ApplicationType("PyCharm-C")
    private val pycharmProfessional = ApplicationType("PyCharm-P")

    fun getAvailableToolTitleIconTooltipText(i18n: I18n): String {
        return i18n.tr("PyCharm is now a single product! Switch manually to keep using all Community features for free – now with Jupyter support included – or wait for the smooth migration path in 2025.2")
    }

    fun isToolTitleIconVisible(availableTool: AvailableToolViewState): Boolean {
        // For an available tool, only Community gets the icon, and only when its stable version is
        // a non-EAP, non-Nightly 2025.1 build.
        return availableTool.toolId == pycharmCommunity && isRenameVersion(availableTool.stableVersionName)
    }

    fun isRenamed(availableTool: AvailableToolViewState): Boolean{
        return availableTool.toolId == pycharmProfessional && isRenameVersion(availableTool.stableVersionName)
    }

    fun getAdditionalVersionInfo(tool: ToolDescription, i18n: I18n): String? {
        // Only Professional gets extra text. A null update or version, or a version that fails
        // isRenameVersion, falls through to null, so the caller shows nothing extra.
        if (tool.toolId == pycharmProfessional) {
            val update = tool.release().update
            update?.version?.let {
                if (isRenameVersion(it)) {
                    return i18n.tr("PyCharm is now one unified product! Your Professional license gives you full access to PyCharm Pro. [url]https://jb.gg/phycharm-single-product|Learn more[/url]")
                }
            }
        }
        return null
    }

    fun getInstalledToolTitleIconTooltipText(toolState: InstalledToolViewState, i18n: I18n): String {
        // The text depends on whether an update is pending.
        return if (toolState.updateItem != null)
            i18n.tr("PyCharm Community is now part of one unified PyCharm. Switch to the unified PyCharm and get all core Community features for free, now with built-in Jupyter support. You can upgrade to PyCharm Community 2025.1 as usual. A seamless migration will follow in the next release.")
        else
            i18n.tr("PyCharm is now one unified product! Switch manually to keep using all Community features for free – now with Jupyter support included – or wait for the smooth migration path in 2025.2.")
    }

    fun isToolTitleIconVisible(toolState: InstalledToolViewState): Boolean {
        // For an installed Community tool, either the installed version or the pending update
        // qualifies. For example, installed 2024.3.5 with update 2025.1.1 gives true.
        return toolState.toolId == pycharmCommunity && (isCurrentVersionRenamed(toolState) || isUpdateVersionRenamed(toolState))
    }

    fun isRenamed(installedTool: InstalledToolViewState): Boolean{
        // Unlike the Community check, only the installed version counts here, so a pending 2025.1
        // update alone does not mark Professional as renamed.
        return installedTool.toolId == pycharmProfessional && isCurrentVersionRenamed(installedTool)
    }

    fun getBadgeTooltipText(i18n: I18n, toolIsInstalled: Boolean): String {
        return if (toolIsInstalled)
            i18n.tr("PyCharm is now one unified product! Your Professional license gives you full access to PyCharm Pro. No subscription? Use the core features for free, now with Jupyter support included. [url]https://jb.gg/phycharm-single-product|Learn more[/url]")
        else
            i18n.tr("PyCharm is now one unified product! Start with a free one-month Pro trial, and then continue with a Pro subscription or use core features for free, including Jupyter support. [url]https://jb.gg/phycharm-single-product|Learn more[/url]")
    }

    private fun isCurrentVersionRenamed(toolState: InstalledToolViewState): Boolean {
        return isRenameVersion(toolState.version)
    }

    private fun isUpdateVersionRenamed(toolState: InstalledToolViewState): Boolean {
        // A null anywhere in the updateItem chain skips the let block and yields false.
        toolState.updateItem?.distributionId?.versionName?.let {
            return isRenameVersion(it)
        }
        return false
    }

    private fun isRenameVersion(version: String): Boolean {
        // A prefix match that excludes preview builds: "2025.1.2" gives true, "2025.1 EAP" and
        // "2025.1 Nightly" give false, and "2024.3" gives false.
        return version.startsWith("2025.1") && !version.contains("EAP") && !version.contains("Nightly")
    }
}
