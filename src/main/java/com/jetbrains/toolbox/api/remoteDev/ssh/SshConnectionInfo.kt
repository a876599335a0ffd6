package com.jetbrains.toolbox.api.remoteDev.ssh

/**
 * How to reach a host over SSH.
 */
interface SshConnectionInfo {
    val host: String

    val port: Int

    val userName: String?

    val privateKeyPaths: List<String>? get() = null

    val shouldUseSystemSshAgent: Boolean get() = false

    val sshConfigPath: String? get() = null

    /**
     * Whether the user's and the system's SSH configuration apply.
     */
    val shouldUseSystemConfiguration: Boolean get() = true
}
