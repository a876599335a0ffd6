package com.jetbrains.toolbox.openssh

interface SshContext {
    /**
     * Uniquely identifies the SSH context.
     */
    val id: String

    /**
     * Variables with which the ssh & ssh-add processes will be run
     */
    val environment: MutableMap<String, String>
}
