/*
 * Serializable tag that tells a Windows OpenSSH client apart from a plain OpenSSH one.
 */
package com.jetbrains.toolbox.openssh

import kotlinx.serialization.Serializable

@Serializable
enum class SshExecutableType {
    OPENSSH_WINDOWS, OPENSSH
}
