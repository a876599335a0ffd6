/*
 * Holds one tool's settings as an immutable value; the private title is hidden from callers yet
 * still counts in the generated equals, hashCode and toString.
 */
package com.jetbrains.toolbox.tools

data class ToolSettings(
    private val title: String,
    val installUpdateAutomatically: LockableValue<Boolean>,
    override val customName: String?,
    val updateToOptions: List<UpdateOption>,
    val selectedUpdateToOption: Int,
    val keepUsingVersionToggle: Boolean,
    val keepUsingVersionName: String?,
    val installLocation: InstallLocation,
    val runInSplitMode: Boolean?,
    val intelliJOptions: IntelliJOptions?,
    val shellLauncher: ShellScript?,
) : HasCustomName {
}
