/*
 * Holds the settings for one ssh connection: the target host, the credentials, the configuration
 * sources, the executable paths and the process environment.
 */
package com.jetbrains.toolbox.openssh

/**
 * Because this is a data class, equals, hashCode and copy cover every constructor property,
 * including the private id and the private flags.
 */
data class ConnectionInfo(private val id: String,
                          val host: String,
                          val userName: String?,
                          val port: Int?,
                          val privateKeyPaths: List<String>?,
                          val sshConfigPath: String?,
                          val shouldUseSystemConfiguration: Boolean = true,
                          val shouldUseSystemSshAgent: Boolean = true,
                          private val shouldAskForPassword: Boolean = true,
                          val sshExecutablePath: String? = null,
                          private val sshAddExecutablePath: String? = null,
                          val askpassExecutablePath: String,
                          val environment: Map<String, String>)
