/*
 * Sealed errors about tool builds. Each one formats a tool type and a build number into message,
 * and also into trl placeholders through toString.
 */
package com.jetbrains.toolbox.gateway.error

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.i18n.trl

sealed class ToolError : EnvironmentError() {
    /**
     * As a data class, its equality and toString come from toolId and latestBuildNumber rather
     * than from Throwable state.
     */
    data class ToolNotFoundInFeed(val toolId: ApplicationType, val latestBuildNumber: BuildNumber) : ToolError() {
        override val message = "Build $toolId-$latestBuildNumber is no longer available for installation. If possible, try updating to a more recent version"
        override val localized: LocalizableString = trl("Build {{tool}}-{{build}} is no longer available for installation. If possible, try updating to a more recent version", "tool" to toolId.toString(), "build" to latestBuildNumber.toString())
    }

    /**
     * It uses the same placeholder names, tool and build, as ToolNotFoundInFeed, filled here from
     * tool and buildNumber.
     */
    data class CompatibleClientNotFound(val tool: ApplicationType, val buildNumber: BuildNumber) : ToolError() {
        override val message = "No compatible client found for $tool-$buildNumber"
        override val localized: LocalizableString = trl("No compatible client found for {{tool}}-{{build}}", "tool" to tool.toString(), "build" to buildNumber.toString())
    }
}
