/*
 * Reads IDE directory overrides from a VM options provider's system properties and wraps each
 * value as a PathWithVariables.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.feed.PathWithVariables
import com.jetbrains.toolbox.tools.model.IDEDirectories

val ideaDirectoryPathProperties = setOf(
    "idea.config.path",
    "idea.system.path",
    "idea.log.path",
    "idea.plugins.path"
)

private fun VmOptionsProvider.extractDirectory(propertyName: String): PathWithVariables? {
    return getSystemProperty(propertyName)?.value?.let { PathWithVariables(it) }
}

fun VmOptionsProvider.getIDEDirectories(): IDEDirectories {
    // The indices follow the set's literal order, since setOf keeps insertion order, so 0, 1, 3
    // and 2 select config, system, plugins and log. Reordering the set would assign the wrong
    // directories, and absent properties stay null.
    val configDirectory = this.extractDirectory(ideaDirectoryPathProperties.elementAt(0))
    val systemDirectory = this.extractDirectory(ideaDirectoryPathProperties.elementAt(1))
    val pluginDirectory = this.extractDirectory(ideaDirectoryPathProperties.elementAt(3))
    val logDirectory = this.extractDirectory(ideaDirectoryPathProperties.elementAt(2))

    return IDEDirectories(systemDirectory, configDirectory, logDirectory, pluginDirectory)
}
