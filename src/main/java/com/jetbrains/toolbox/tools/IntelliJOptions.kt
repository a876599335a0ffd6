/*
 * Holds an IDE's directories, settings location and VM heap options, plus a localizable reason
 * when custom VM options are not offered.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.tools.model.IDEDirectories
import okio.Path

data class IntelliJOptions(
    val defaultSettingsLocation: Path?,
    val ideDirectories: IDEDirectories,
    val useDefaultVmOptions: Boolean,
    val xmx: String?,
    val defaultXmx: String?,
    val reasonForNoCustomVmOptions: LocalizableString?
)
