/*
 * Serializable record of an SSH client's kind, version, location and name.
 */
package com.jetbrains.toolbox.openssh

import kotlinx.serialization.Serializable

@Serializable
data class SshExecutable(val type: SshExecutableType, val version: String, val location: String, val name: String)
