package com.jetbrains.toolbox.openssh

/**
 * Exposes one ssh-add run's id, key path and environment as read-only values.
 */
interface SshAddContext {
  val id: String
  val keyPath: String
  val environment: Map<String, String>

  fun cancel()
}
