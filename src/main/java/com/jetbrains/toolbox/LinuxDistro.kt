/*
 * Holds a Linux distribution's id and version, plus optional display names.
 */
package com.jetbrains.toolbox

data class LinuxDistro(
    val id: String,
    val version: String,
    private val name: String?,
    private val prettyName: String?
)
