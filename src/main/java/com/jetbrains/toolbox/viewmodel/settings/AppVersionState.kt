/*
 * Holds the app's build number and build date, plus the text offered for copying.
 */
package com.jetbrains.toolbox.viewmodel.settings

import kotlinx.datetime.Instant

data class AppVersionState(
    val buildNumber: String,
    val buildDate: Instant,
    val buildTextToCopy: String
)
