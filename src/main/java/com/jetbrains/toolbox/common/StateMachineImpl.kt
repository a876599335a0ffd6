/*
 * Runs a finite-state machine whose state lives in a StateFlow and changes only by
 * compare-and-set. process applies one event directly, and queue adds an event to a pending list.
 * Both then drain that list, retrying events the current state rejects until a pass makes no
 * progress. Each successful change is emitted as a TransitionEvent.
 */
package com.jetbrains.toolbox.common

import java.util.concurrent.atomic.AtomicReference
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class StateMachineImpl<State : Any, Event : Any, QueueableEvent : Event, MultiQueueableEvent : QueueableEvent>(
    private val transitions: Map<KClass<out State>, Map<KClass<out Event>, Transition<State, Event, State>>>,
    initialState: State,
    private val multiQueueableEventClass: KClass<out MultiQueueableEvent>
) : StateMachine<State, Event, QueueableEvent, MultiQueueableEvent> {

    private val _state = MutableStateFlow(initialState)
    override val state: StateFlow<State> = _state.asStateFlow()

    /**
     * tryEmit never suspends. With no subscriber the event is dropped. A slow collector's unread
     * events are all kept, so none is lost: a channel's worker runs on the transitions it hears.
     */
    private val _events = MutableSharedFlow<TransitionEvent<State, Event>>(extraBufferCapacity = Int.MAX_VALUE)
    override val events: SharedFlow<TransitionEvent<State, Event>> = _events.asSharedFlow()

    /**
     * Whole lists are swapped atomically, so concurrent queue and drain calls need no lock.
     */
    private val pendingEvents = AtomicReference<List<Event>>(emptyList())

    override fun process(event: Event) {
        check(processSingle(event)) {
            "${event::class.simpleName} is not supported in state ${state.value::class.simpleName}"
        }

        processPending()
    }

    override fun queue(event: QueueableEvent) {
        pendingEvents.updateAndGet { events ->
            if (multiQueueableEventClass.isInstance(event) || !events.contains(event)) {
                events + event
            } else {
                events
            }
        }

        processPending()
    }

    private fun processSingle(event: Event): Boolean {
        while (true) {
            val prev = _state.value
            // Lookup is by exact runtime class, so a subclass of a registered state or event finds
            // no transition.
            val stateTransitions = transitions[prev::class] ?: return false
            val transition = stateTransitions[event::class] ?: return false
            val next = transition.transit(prev, event)

            // If another thread changed the state meanwhile, the loop recomputes against the new
            // state, so transit may run more than once for one event.
            if (_state.compareAndSet(prev, next)) {
                _events.tryEmit(TransitionEvent(prev, next, event))
                return true
            }
        }
    }

    private fun processPending() {
        while (true) {
            val startEvents = pendingEvents.getAndUpdate { emptyList() }
            val filteredEvents = startEvents.filterNot { event -> processSingle(event) }
            if (filteredEvents.isEmpty()) return

            // Rejected events go back ahead of any queued meanwhile. Example: with pending [A, B],
            // A is rejected and B accepted, leaving [A]; since 1 < 2, another pass retries A.
            pendingEvents.updateAndGet { filteredEvents + it }

            if (filteredEvents.size == startEvents.size) return
        }
    }
}
