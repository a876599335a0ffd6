package com.jetbrains.toolbox.openssh

/**
 * Exposes one ssh-add run's id and key path, and the variables that listeners add for it.
 */
interface SshAddContext {
  val id: String
  val keyPath: String
  val environment: MutableMap<String, String>

  fun cancel()
}
