package com.jetbrains.toolbox.gateway

/**
 * An environment of a provider. Equality compares both parts.
 */
data class DevEnvironmentId(val providerId: DevEnvironmentProviderId, val environmentId: String) {
    /**
     * For example, Local prints as "toolbox-local:local".
     */
    override fun toString(): String {
        return "${providerId.id}:$environmentId"
    }

    companion object {
        val Local = DevEnvironmentId(DevEnvironmentProviderId.Local, "local")
        val Dummy = DevEnvironmentId(DevEnvironmentProviderId.Dummy, "dummy")
    }
}
