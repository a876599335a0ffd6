/*
 * Holds an environment string and a port, both private, so only equals, hashCode and toString read
 * them.
 */
package com.jetbrains.toolbox.viewmodel.settings

data class EnvironmentConnectionInfo(
    private val environment: String,
    private val port: Int
)
