/*
 * Holds an immutable, flat snapshot of a tool build's identity, naming, release, license and
 * what's-new data, built from a ToolBuild through the companion's of function.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.LicenseAgreement
import com.jetbrains.toolbox.feed.WhatsNew
import kotlinx.datetime.LocalDateTime

data class AvailableToolBuild(
  val buildNumber: BuildNumber,
  val toolId: ApplicationType,
  val toolName: String,
  val versionName: String,
  val displayName: String,
  val released: LocalDateTime?,
  val licenseAgreement: LicenseAgreement?,
  val whatsNew: WhatsNew?
) {
  object Factory

  companion object {

    /**
     * Gathers fields from the build, tool and version parts; the build's what's-new notes win, and
     * the version's notes are used only when the build has none.
     */
    fun of(toolBuild: ToolBuild) = AvailableToolBuild(
      buildNumber = toolBuild.build.id,
      toolId = toolBuild.tool.applicationType,
      toolName = toolBuild.tool.name,
      versionName = toolBuild.version.name,
      displayName = toolBuild.displayName,
      released = toolBuild.build.released,
      licenseAgreement = toolBuild.tool.licenseAgreement,
      whatsNew = toolBuild.build.whatsNew ?: toolBuild.version.whatsNew
    )

  }
}
