/*
 * Reply from an IDE; absent fields decode as declined status, zero pid and null IDE status.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.intellij.IntelliJStatusJson
import kotlinx.serialization.Serializable

@Serializable
data class IntelliJNotificationApiResponse(
    val status: String = "declined",
    val pid: Long = 0,
    val ideStatus: IntelliJStatusJson? = null
)
