/*
 * Lists the client lifecycle states. LegacyRestart records whether a new link and process
 * termination are still needed. Connected records whether a pid is expected, and Terminated
 * records whether termination came from the client.
 */
package com.jetbrains.toolbox.jbclient.clientLink.stateMachines

sealed interface JBClientState {
  data object AwaitingConnection : JBClientState
  data object LaunchPending : JBClientState
  data object AwaitingSelfRestart : JBClientState

  data class LegacyRestart(val needsNewLink: Boolean, val needsProcessTermination: Boolean) : JBClientState
  data class Connected(val expectingPid: Boolean) : JBClientState
  data class Terminated(val fromClient: Boolean) : JBClientState
}
