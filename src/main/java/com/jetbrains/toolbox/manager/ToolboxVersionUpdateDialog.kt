/*
 * A sealed set of version-update dialogs, each case holding the data it displays.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.BuildNumber

import kotlinx.datetime.Instant

sealed class ToolboxVersionUpdateDialog {
    data class RestrictedVersion(val deadline: Instant, val message: String) : ToolboxVersionUpdateDialog()
    /**
     * The minimum build is private, so it can't be read from outside.
     */
    data class UnsupportedVersion(private val minimumSupportedVersion: BuildNumber) : ToolboxVersionUpdateDialog()
}
