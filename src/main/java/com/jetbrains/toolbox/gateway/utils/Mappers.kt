/*
 * Converts environment ids between the gateway form, which wraps the provider id, and the UI form,
 * which holds the raw provider id; environment ids pass through unchanged.
 */
package com.jetbrains.toolbox.gateway.utils

import com.jetbrains.toolbox.UIDevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId

fun DevEnvironmentId.toUIDevEnvironmentId(): UIDevEnvironmentId {
    return UIDevEnvironmentId(this.providerId.id, this.environmentId)
}

fun UIDevEnvironmentId.toDevEnvironmentId(): DevEnvironmentId {
    return DevEnvironmentId(DevEnvironmentProviderId(this.providerId), this.environmentId)
}
