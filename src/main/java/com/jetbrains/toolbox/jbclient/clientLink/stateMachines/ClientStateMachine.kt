package com.jetbrains.toolbox.jbclient.clientLink.stateMachines

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.common.StateMachineImpl
import com.jetbrains.toolbox.common.Transition
import kotlin.reflect.KClass

typealias JBClientStateMachine = StateMachine<JBClientState, JBClientEvent, JBClientEvent, JBClientEvent>

/**
 * The life of a client that the app launches for a join link: it is launched, connects, may
 * restart, and ends. A termination, from either side, ends it in any state.
 */
internal fun clientStateMachine(): JBClientStateMachine =
    StateMachineImpl(clientTransitions(), JBClientState.LaunchPending, JBClientEvent::class)

private class ClientTransitionTable {
    val map = mutableMapOf<KClass<out JBClientState>, MutableMap<KClass<out JBClientEvent>, Transition<JBClientState, JBClientEvent, JBClientState>>>()

    @Suppress("UNCHECKED_CAST")
    inline fun <reified S : JBClientState, reified E : JBClientEvent> on(noinline transit: S.(E) -> JBClientState) {
        map.getOrPut(S::class) { mutableMapOf() }[E::class] = Transition(transit) as Transition<JBClientState, JBClientEvent, JBClientState>
    }

    /**
     * Events that leave [S] as it is.
     */
    inline fun <reified S : JBClientState> ignoring(vararg events: KClass<out JBClientEvent>) {
        val transitions = map.getOrPut(S::class) { mutableMapOf() }
        @Suppress("UNCHECKED_CAST")
        events.forEach { transitions[it] = Transition<JBClientState, JBClientEvent, JBClientState> { this } }
    }

    inline fun <reified S : JBClientState> terminable() {
        on<S, JBClientEvent.Termination> { JBClientState.Terminated(it.fromClient) }
    }
}

private fun clientTransitions() = ClientTransitionTable().apply {
    // The process is being launched, or waits for a manual connection when it is not launched
    on<JBClientState.LaunchPending, JBClientEvent.ProcessLaunched> { JBClientState.AwaitingConnection }
    on<JBClientState.LaunchPending, JBClientEvent.NewConnection> { JBClientState.Connected(expectingPid = false) }
    on<JBClientState.LaunchPending, JBClientEvent.ProcessTerminated> { JBClientState.Terminated(fromClient = false) }
    ignoring<JBClientState.LaunchPending>(JBClientEvent.JoinLinkUpdated::class)
    terminable<JBClientState.LaunchPending>()

    // The launched process connects and then tells its PID
    on<JBClientState.AwaitingConnection, JBClientEvent.NewConnection> { JBClientState.Connected(expectingPid = true) }
    on<JBClientState.AwaitingConnection, JBClientEvent.ProcessTerminated> { JBClientState.Terminated(fromClient = false) }
    ignoring<JBClientState.AwaitingConnection>(JBClientEvent.JoinLinkUpdated::class, JBClientEvent.ProcessLaunched::class)
    terminable<JBClientState.AwaitingConnection>()

    on<JBClientState.Connected, JBClientEvent.ReceivedClientPid> { JBClientState.Connected(expectingPid = false) }
    on<JBClientState.Connected, JBClientEvent.RequestedRestart> {
        if (it.shouldHandle) JBClientState.LegacyRestart(needsNewLink = false, needsProcessTermination = true) else this
    }
    on<JBClientState.Connected, JBClientEvent.SelfRestartNotification> { JBClientState.AwaitingSelfRestart }
    on<JBClientState.Connected, JBClientEvent.ProcessTerminated> { JBClientState.Terminated(fromClient = false) }
    ignoring<JBClientState.Connected>(JBClientEvent.NewConnection::class, JBClientEvent.JoinLinkUpdated::class, JBClientEvent.ProcessLaunched::class)
    terminable<JBClientState.Connected>()

    // A restart the app does: the client is launched again once its process has ended and, when
    // needed, a new link has come
    on<JBClientState.LegacyRestart, JBClientEvent.ProcessTerminated> {
        if (needsNewLink) copy(needsProcessTermination = false) else JBClientState.LaunchPending
    }
    on<JBClientState.LegacyRestart, JBClientEvent.JoinLinkUpdated> {
        if (needsProcessTermination) copy(needsNewLink = false) else JBClientState.LaunchPending
    }
    ignoring<JBClientState.LegacyRestart>(JBClientEvent.NewConnection::class)
    terminable<JBClientState.LegacyRestart>()

    // A restart the client does on its own: its new process connects again
    on<JBClientState.AwaitingSelfRestart, JBClientEvent.NewConnection> { JBClientState.Connected(expectingPid = true) }
    ignoring<JBClientState.AwaitingSelfRestart>(JBClientEvent.ProcessTerminated::class, JBClientEvent.JoinLinkUpdated::class)
    terminable<JBClientState.AwaitingSelfRestart>()
}.map
