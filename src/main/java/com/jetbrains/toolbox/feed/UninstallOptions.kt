/*
 * Wraps the uninstall settings from the feed, which hold one required feedback prompt.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

@Serializable
data class UninstallOptions(
  val feedback: UninstallFeedback
)
