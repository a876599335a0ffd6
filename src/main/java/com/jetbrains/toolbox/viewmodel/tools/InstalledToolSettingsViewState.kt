/*
 * Read-only data classes that hold what the installed-tool settings panel displays for one
 * channel. The outer state nests optional sections, and a null installLocation, updateMetadata or
 * nested field means that value is absent. Being data classes, they compare by value.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.viewmodel.settings.LockableValue
import okio.Path

/**
 * View state for the Installed Tool Settings panel, containing all sub-sections.
 */
data class InstalledToolSettingsViewState(
    val channelId: ChannelId,
    val installLocation: InstallLocation?,
    val updateMetadata: UpdateMetadata?,
    val configurationSection: ConfigurationSection,
    val uninstallationAllowed: Boolean,
    val isIdle: Boolean
) {
    /**
     * The automatic-update flag is wrapped in LockableValue while the other fields are plain. The
     * selection is a bare Int, and keepUsingVersionName is nullable apart from its toggle, so
     * nothing here keeps those fields consistent.
     */
    data class UpdateMetadata(
        val installUpdatesAutomatically: LockableValue<Boolean>,
        val updateToOptions: List<UpdateOption>,
        val selectedUpdateToOption: Int,
        val keepUsingVersionToggle: Boolean,
        val keepUsingVersionName: String?,
        val readyToUpdate: Boolean
    )

    /**
     * The full and display paths are stored separately, so the shown text may differ from the real
     * path.
     */
    data class InstallLocation(
        val fullPath: String,
        val displayPath: String,
        val errorMessage: String?,
        val displayShowButton: Boolean
    )

    /**
     * Order is its own field, independent of the option's position in any list.
     */
    data class UpdateOption(
        val order: Int,
        val text: String,
        val description: String,
        val warning: Boolean,
        val avoidBetterQualities: Boolean
    )

    /**
     * The nullable Booleans give three states, so null is distinct from false.
     */
    data class ConfigurationSection(
        val displayName: String?,
        val runAsAdmin: Boolean?,
        val runInSplitMode: Boolean?,
        val intellijSettings: IntelliJSettings?,
        val resetAllSettingsToolName: String,
        val shellScript: ShellScript?
    )

    /**
     * A nullable xmx sits beside a non-null defaultXmx, so a fallback value is always present.
     */
    data class IntelliJSettings(
        val defaultSettingsLocation: Path?,
        val useDefaultVmOptions: Boolean,
        val xmx: String?,
        val defaultXmx: String,
        val dataLocation: String,
        val ideDirectories: IDEDirectories,
        val reasonForNoCustomVmOptions: String?,
        val reasonForNoSharedVmOptions: String?,
        val advancedIDEDirectoryManagementEnabled: Boolean
    )

    /**
     * Name is nullable, and defaultName is always set beside it.
     */
    data class ShellScript(
        val name: String?,
        val defaultName: String,
    )
}
