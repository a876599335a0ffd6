/*
 * Sealed set of SSH progress events around authentication and askpass. SshError extends it, so one
 * when can cover both.
 */
package com.jetbrains.toolbox.openssh

sealed interface SshEvent {
    data class AuthenticationStarted(val host: String, val user: String) : SshEvent
    data object AuthenticationFinished : SshEvent
    data object AuthenticationFailed : SshEvent
    data object AskpassRequested : SshEvent
}
