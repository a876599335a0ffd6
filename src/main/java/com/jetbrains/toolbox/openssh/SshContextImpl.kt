package com.jetbrains.toolbox.openssh

import java.util.UUID

/**
 * One ssh run: a fresh id, and the variables that the before-listeners add for it. The askpass
 * helper names the id as the session of its prompts.
 */
class SshContextImpl(
    override val id: String = UUID.randomUUID().toString(),
) : SshContext {
    override val environment: MutableMap<String, String> = mutableMapOf(ASKPASS_SESSION_ID to id)

    companion object {
        const val ASKPASS_SESSION_ID = "TB_ASKPASS_SESSION_ID"
    }
}
