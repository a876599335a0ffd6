/*
 * Patch formats, serialized as "intellij_patch" for IntelliJ and "unknown" for Unknown.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PatchFormat {
    @SerialName("intellij_patch")
    IntelliJ,
    @SerialName("unknown")
    Unknown
}
