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

    /**
     * Contents of a config placed before the one at [sshConfigPath].
     */
    val sshConfig: String? get() = null

    /**
     * Private keys handed over as their file contents.
     */
    val privateKeys: List<ByteArray>? get() = null

    /**
     * An askpass program to run instead of the app's own prompts.
     */
    val askpassExecutable: String? get() = null

    /**
     * Variables added to the environment of the ssh processes.
     */
    val environment: Map<String, String>? get() = null

    /**
     * Whether a password prompt asks the user rather than failing.
     */
    val shouldAskForPassword: Boolean get() = true
}
