/*
 * Wraps a provider id string, with fixed local and dummy ids.
 */
package com.jetbrains.toolbox.gateway

@JvmInline
value class DevEnvironmentProviderId(val id: String) {
    companion object {
        val Local = DevEnvironmentProviderId("toolbox-local")
        val Dummy = DevEnvironmentProviderId("dummy")
    }
}
