package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.platform.image.ImageId
import com.jetbrains.toolbox.tools.WellKnownApplications
import kotlinx.serialization.Serializable

/**
 * Represents a tool known to Toolbox, either installed or being installed.
 */
@Serializable
sealed interface EphemeralTool {
  /**
   * A unique tool id.
   */
  val toolId: ApplicationType

  /**
   * A tool name.
   */
  val toolName: String

  /**
   * A tool version name.
   */
  val versionName: String

  /**
   * An internal version of the tool.
   */
  val buildNumber: BuildNumber

  /**
   * An ordinal build number.
   */
  val ordinalBuildNumber: BuildNumber?

  /**
   * A list of extensions (or add-ons) to the Tool.
   */
  val extensions: List<ToolExtension>

  /**
   * Tool icon image id.
   */
  val icon: ImageId?
}

/**
 * Returns true if this [ApplicationType] is the JetBrains Client or Toolbox itself, otherwise returns false.
 */
val ApplicationType.hidden: Boolean
  get() = (this == WellKnownApplications.jetBrainsClient || this == WellKnownApplications.toolbox)

/**
 * Returns true if the tool id of this [EphemeralTool] is hidden, otherwise returns false.
 */
val EphemeralTool.hidden: Boolean
  get() = this.toolId.hidden
