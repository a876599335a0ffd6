package com.jetbrains.toolbox.gateway.ssh.autocompletion

import com.jetbrains.toolbox.api.localization.LocalizableString

/**
 * A named source of SSH connection suggestions, keyed by display name.
 */
interface SshAutocompletionProvider {
  val name: LocalizableString
  val autocompletions: Map<String, AutocompletionData>

  fun canDelete(): Boolean
  /**
   * Expected to be called only when canDelete returns true.
   */
  fun delete(key: String)
}
