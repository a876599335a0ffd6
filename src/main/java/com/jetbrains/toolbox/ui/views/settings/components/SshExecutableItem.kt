package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.openssh.SshExecutable

/**
 * Closed set, so a when over it needs no else branch; Default and Custom carry no executable.
 */
sealed interface SshExecutableItem {

  /**
   * Entry holding a reference to an instance of [SshExecutable].
   */
  data class Entry(val sshExecutable: SshExecutable) : SshExecutableItem

  /**
   * Entry marked as Default.
   */
  data object Default : SshExecutableItem


  /**
   * Entry marked as Custom.
   */
  data object Custom : SshExecutableItem
}
