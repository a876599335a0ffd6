/*
 * Maps feed OS strings to enum constants.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RemoteOs {
    @SerialName("mac")
    MacOs,

    @SerialName("windows")
    Windows,

    @SerialName("linux")
    Linux
    ;

    /**
     * Reflection reads this constant's SerialName once, so Windows yields windows.
     */
    val serialName: String by lazy {
        javaClass.getField(name).getAnnotation(SerialName::class.java).value
    }
}
