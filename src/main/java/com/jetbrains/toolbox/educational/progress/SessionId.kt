/*
 * Wraps a session id string; null or empty input maps to the shared NULL value.
 */
package com.jetbrains.toolbox.educational.progress

@JvmInline
value class SessionId private constructor(
    private val value: String
) {
    companion object {
        val NULL: SessionId = SessionId("")

        fun from(id: String?): SessionId =
            if (id.isNullOrEmpty()) NULL else SessionId(id)
    }
}
