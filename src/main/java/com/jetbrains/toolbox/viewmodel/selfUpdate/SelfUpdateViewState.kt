/*
 * Holds an immutable snapshot of self-update status for display, while download progress streams
 * separately through its own StateFlow. The current build's number, version and display name are
 * read from Build on each access rather than stored in the snapshot.
 */
package com.jetbrains.toolbox.viewmodel.selfUpdate

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.versionNumber
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import kotlinx.coroutines.flow.StateFlow

data class SelfUpdateViewState(
  val updateRunning: Boolean,
  val updateAvailable: Boolean,
  val downloadingProgress: StateFlow<Float>?,
  val updateDownloaded: Boolean,
  val directoryIsNotWritable: Boolean,
  val version: String,
  val nameAndVersion: String,
  val whatsNew: WhatsNew?,
  val updateToOptions: List<InstalledToolSettingsViewState.UpdateOption>,
  private val selectedUpdateToOption: Int,
  val activeConnectionsCount: Int,
  val nonIdleTools: Collection<ChannelId>
) {

  /**
   * Counts the collection as passed in, so a list that holds one ChannelId twice counts it twice.
   */
  val nonIdleToolsCount: Int
    get() = nonIdleTools.size

  // Type is inferred from Build.buildNumber
  val currentBuildNumber
    get() = Build.buildNumber

  val currentVersion: String
    get() = Build.versionNumber

  val currentNameAndVersion: String
    get() = "JetBrains Toolbox ${Build.versionNumber}"

  companion object Factory
}
