/*
 * Gives the expanded config directory among the state's current default config directories. It is
 * null when either the directories or their config entry is null.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.expanded
import com.jetbrains.toolbox.intellij.currentDefaultConfigDirectories
import com.jetbrains.toolbox.tools.model.State
import okio.Path

val State.intelliJConfigDirectory: Path?
    get() = this.currentDefaultConfigDirectories?.config?.expanded
