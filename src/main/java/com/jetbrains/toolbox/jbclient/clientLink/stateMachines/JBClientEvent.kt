/*
 * Lists the inputs for the client lifecycle state machine: process launch and termination,
 * connections, restart requests, join link updates, pid arrival and termination. RequestedRestart
 * and Termination carry flags.
 */
package com.jetbrains.toolbox.jbclient.clientLink.stateMachines

sealed interface JBClientEvent {
  data object ProcessLaunched : JBClientEvent
  data object NewConnection : JBClientEvent
  data class RequestedRestart(val shouldHandle: Boolean) : JBClientEvent

  data object ProcessTerminated : JBClientEvent
  data object JoinLinkUpdated : JBClientEvent

  data object SelfRestartNotification : JBClientEvent
  data object ReceivedClientPid : JBClientEvent
  data class Termination(val fromClient: Boolean) : JBClientEvent
}
