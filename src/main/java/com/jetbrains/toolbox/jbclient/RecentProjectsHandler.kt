/*
 * Converts Toolbox project, image and connection data into the recent-projects response model.
 * isOpened maps a project status to an opened flag, and the toModel extensions turn icon sets and
 * image data into response images. createHostStatus derives a host status from the launch method
 * and agent state. A filter keeps recent projects whose application type belongs to an available
 * tool with a given product code.
 */
package com.jetbrains.toolbox.jbclient

import com.intellij.station.comms.common.recents.RecentProjectsResponse
import com.intellij.station.comms.common.utils.Image
import com.intellij.station.comms.common.utils.ImageType
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.IntelliJProductCode
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.platform.image.ImageData
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.LaunchMethod
import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.tools.image.resolve
import com.jetbrains.toolbox.tools.model.AvailableTools

/**
 * A null status counts as not opened, so callers can pass a missing status directly.
 */
internal val ProjectStatus?.isOpened: Boolean
  get() {
    return when (this) {
      null -> false

      ProjectStatus.UNKNOWN,
      ProjectStatus.CLOSED,
      ProjectStatus.ERROR -> false

      ProjectStatus.PREPARING,
      ProjectStatus.WORKING,
      ProjectStatus.READY -> true
    }
  }

/**
 * Each theme variant is resolved and converted on its own, so either side of the icon may be null.
 */
private fun IconSet.toModel(): RecentProjectsResponse.ProjectIcon {
  val dark = this.dark?.resolve()?.toModel()
  val light = this.light?.resolve()?.toModel()
  return RecentProjectsResponse.ProjectIcon(dark, light)
}

fun ImageData.toModel(): Image {
  return Image(
    type =
      when (this.type) {
        ImageData.Type.SVG -> ImageType.SVG
        ImageData.Type.PNG -> ImageType.PNG
      },
    data = this.bytes,
  )
}

/**
 * Without a launch method the host is reported unavailable whatever the agent state is. Otherwise
 * any state that is not a StandardAgentState is handled as Disconnected. For example, Connecting
 * gives (true, null, "connecting...").
 */
internal fun createHostStatus(
  agentState: AgentState?,
  launchMethod: LaunchMethod?,
): RecentProjectsResponse.HostStatus {
  if (launchMethod == null) {
    return RecentProjectsResponse.HostStatus(false, "No tool available", null)
  }
  val status = agentState as? StandardAgentState ?: StandardAgentState.Disconnected

  return when (status) {
    // NoAgent and Disconnected produce the same status.
    StandardAgentState.NoAgent,
    StandardAgentState.Disconnected -> {
      RecentProjectsResponse.HostStatus(true, "disconnected", null)
    }

    StandardAgentState.Connecting -> {
      RecentProjectsResponse.HostStatus(true, null, "connecting...")
    }

    StandardAgentState.Connected -> {
      RecentProjectsResponse.HostStatus(true, null, null)
    }

    StandardAgentState.Error -> {
      RecentProjectsResponse.HostStatus(true, "connection refused", null)
    }
  }
}

// Accepts a recent project if one of the available tools with the given product code has its application type
private fun allowedInCurrentIDEFilter(
  productCode: IntelliJProductCode,
  availableTools: AvailableTools,
): (RecentProjectWithAppType) -> Boolean = { recent ->
  availableTools.tools
    .filter { it.value.tool.intelliJProperties?.productCode == productCode }
    .map { it.key }
    .contains(recent.applicationType)
}

/**
 * A recent project with the application type of the tool that opened it.
 */
internal data class RecentProjectWithAppType(
  val project: RecentProjectsResponse.RecentProject,
  val applicationType: ApplicationType,
)
