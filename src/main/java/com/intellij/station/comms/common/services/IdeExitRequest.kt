package com.intellij.station.comms.common.services

import kotlinx.serialization.Serializable

/**
 * A request to close the running JetBrains IDE.
 *
 * @property userInitiated `true` for calls triggered by actual user-related action,
 *                         `false` for automated actions.
 * @property force If `true`, attempts to suppress any prompts and confirmation dialogs to
 *                 perform as straight exit as possible.
 * @property restart If `true`, attempts to restart the IDE after exiting.
 */
@Serializable
data class IdeExitRequest(
  private val userInitiated: Boolean,
  private val force: Boolean,
  private val restart: Boolean
) {
}
