package com.jetbrains.toolbox.gateway.ssh

/**
 * The ssh options that a connection string may give: the port, a private key and a config file.
 */
object SupportedSshOptions {
    val options: Set<String> = setOf("-p", "-i", "-F")
}
