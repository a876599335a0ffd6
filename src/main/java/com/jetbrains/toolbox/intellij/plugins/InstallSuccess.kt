/*
 * Carries the result of a plugin install: an optional path to the plugin.
 */
package com.jetbrains.toolbox.intellij.plugins

import okio.Path

data class InstallSuccess(val pathToPlugin: Path?)
