/*
 * Supplies fixed English status texts for remote connection progress, each rebuilt by a getter
 * rather than stored in a field.
 */
package com.jetbrains.toolbox.educational.remdev

internal object PushMessages {
    val CONNECTING: String
        get() = "Connecting to the remote host"

    val DOWNLOADING_JB_CLIENT: String
        get() = "Downloading resources, it may take up to a few minutes"

    val CONNECTION_FAILED: String
        get() = "Connection failed"
}
