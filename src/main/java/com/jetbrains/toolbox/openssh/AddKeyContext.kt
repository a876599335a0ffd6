package com.jetbrains.toolbox.openssh

import java.util.UUID

/**
 * One ssh-add run for [keyPath]; [cancel] tells the service not to add the key.
 */
class AddKeyContext(
    override val keyPath: String,
    private val onCancel: () -> Unit,
) : SshAddContext {
    override val id: String = UUID.randomUUID().toString()
    override val environment: MutableMap<String, String> = mutableMapOf(SshContextImpl.ASKPASS_SESSION_ID to id)

    override fun cancel() = onCancel()
}
