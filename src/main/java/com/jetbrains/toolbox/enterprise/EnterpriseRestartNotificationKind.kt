/*
 * Kinds of enterprise restart notification, serialized as "default" and "force-restart".
 */
package com.jetbrains.toolbox.enterprise

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class EnterpriseRestartNotificationKind {
    @SerialName("default")
    DEFAULT,

    @SerialName("force-restart")
    FORCE_RESTART
}
