package com.jetbrains.toolbox.tools

/**
 * A launcher script for a tool.
 *
 * @param name name of the script, if set.
 * @param defaultName default [name].
 */
data class ShellScript(val name: String?, val defaultName: String)
