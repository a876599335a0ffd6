package com.jetbrains.toolbox.common

import kotlin.reflect.KClass
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Simple finite-state machine.
 * States and transitions are registered by the builder and can't be added afterwards.
 */
interface StateMachine<State : Any, Event : Any, QueueableEvent : Event, MultiQueueableEvent : QueueableEvent> {

    /**
     * Current state
     */
    val state: StateFlow<State>

    /**
     * Transitions that happened
     */
    val events: SharedFlow<TransitionEvent<State, @UnsafeVariance Event>>

    /**
     * Internal queue with at least once semantic and unordered transitions
     * Can be used after transitions in order to do cascade transitions
     * Max 1 occurrence of any event allowed in the whole pending events queue, unless it is a multi-queueable event
     * Events not supported by the current state stay pending
     * Use only if you are aware of threading
     */
    fun queue(event: QueueableEvent)

    /**
     * Process the event on the same thread
     * Use only if you are aware of threading
     * @throws IllegalStateException when the transition is not supported by the state
     */
    fun process(event: Event)

    /**
     * Transitions are looked up by the exact runtime class of the state and of the event. A
     * subclass does not inherit its parent's transitions, so each concrete class needs its own
     * block.
     */
    class Builder<State : Any, Event : Any, QueueableEvent : Event, MultiQueueableEvent : QueueableEvent> @PublishedApi internal constructor(
        private val initialState: State,
        private val multiQueueableEventClass: KClass<out MultiQueueableEvent>
    ) {
        private val transitions = mutableMapOf<KClass<out State>, MutableMap<KClass<out Event>, Transition<State, Event, State>>>()

        @PublishedApi
        internal fun build(): StateMachine<State, Event, QueueableEvent, MultiQueueableEvent> {
            // The builder's own map is handed over without a copy.
            return StateMachineImpl(transitions, initialState, multiQueueableEventClass)
        }

        @PublishedApi
        internal fun <S : State> state(stateType: KClass<S>, builder: StateBuilder<S, State, Event>.() -> Unit) {
            // Each state class may be declared once. Declaring it again throws
            // IllegalStateException.
            if (transitions.keys.contains(stateType)) error("State ${stateType.simpleName} is already defined")
            val map = mutableMapOf<KClass<out Event>, Transition<State, Event, State>>()
            // Registered before the block runs, so a block with no transitions leaves a state that
            // rejects every event.
            transitions[stateType] = map
            builder(StateBuilder(stateType, map))
        }

        inline fun <reified S : State> state(noinline builder: StateBuilder<S, State, Event>.() -> Unit) = state(S::class, builder)
    }

    class StateBuilder<Source : State, State : Any, in Event : Any>(
        private val sourceType: KClass<Source>,
        private val transitions: MutableMap<KClass<out Event>, Transition<State, Event, State>>
    ) {
        @PublishedApi
        internal fun <E : Event> on(eventType: KClass<E>, transit: Source.(E) -> State) {
            // Only one transition per source state and event class. A second one throws.
            if (transitions.keys.contains(eventType)) error("Transition from ${sourceType.simpleName} on ${eventType.simpleName} is already defined")
            @Suppress("UNCHECKED_CAST")
            transitions[eventType] = Transition(transit) as Transition<State, Event, State>
        }

        inline fun <reified E : Event> on(noinline transit: Source.(E) -> State) = on(E::class, transit)
    }
}

/**
 * Builds a [StateMachine] that starts in [initialState], with the states and transitions that [build] declares.
 */
inline fun <State : Any, Event : Any, QueueableEvent : Event, reified MultiQueueableEvent : QueueableEvent> stateMachine(
    initialState: State,
    build: StateMachine.Builder<State, Event, QueueableEvent, MultiQueueableEvent>.() -> Unit
): StateMachine<State, Event, QueueableEvent, MultiQueueableEvent> =
    StateMachine.Builder<State, Event, QueueableEvent, MultiQueueableEvent>(initialState, MultiQueueableEvent::class).apply(build).build()
