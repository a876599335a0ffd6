package com.jetbrains.toolbox.gateway

/**
 * The constructor is private, so ids can be created only inside this class, such as the companion
 * values. Equality compares both parts.
 */
data class DevEnvironmentId private constructor(val providerId: DevEnvironmentProviderId, val environmentId: String) {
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
