/*
 * Exposes one static entry point for Kotlin flow helpers by forwarding every call, with its
 * arguments unchanged, to one of four part classes: combining state flows, general flow helpers,
 * mutable state flow helpers and state flow helpers. The class holds no state and adds no logic of
 * its own, so the behavior, threading and null handling of each call are those of the target part.
 * Methods that take a Continuation and return Object use the Kotlin suspend-function calling
 * convention. The caller passes its continuation, and the returned Object is either the result or
 * the coroutine suspension marker.
 */
package com.jetbrains.toolbox.common.coroutines.flow;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.functions.Function5;
import kotlin.jvm.functions.Function6;
import kotlin.jvm.functions.Function7;
import kotlin.jvm.functions.Function9;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;

/**
 * Facade that delegates to the individual flow extension parts.
 */
public final class FlowExtensionsKt {
    /**
     * Two-flow overload: the transform's parameter types line up with the flows in order, T1 with
     * flow and T2 with flow2. The overloads below follow the same pattern for three through seven
     * flows and for nine flows. Each forwards to the overload of the same arity in the
     * combine-states part.
     */
    public static final <T1, T2, R> StateFlow<R> combineStates(StateFlow<? extends T1> flow,
            StateFlow<? extends T2> flow2, Function2<? super T1, ? super T2, ? extends R> transform) {
        return FlowExtensionsKt__CombineStatesKt.combineStates(flow, flow2, transform);
    }

    public static final <T1, T2, T3, R> StateFlow<R> combineStates(StateFlow<? extends T1> flow,
            StateFlow<? extends T2> flow2, StateFlow<? extends T3> flow3,
            Function3<? super T1, ? super T2, ? super T3, ? extends R> transform) {
        return FlowExtensionsKt__CombineStatesKt.combineStates(flow, flow2, flow3, transform);
    }

    public static final <T1, T2, T3, T4, R> StateFlow<R> combineStates(StateFlow<? extends T1> flow,
            StateFlow<? extends T2> flow2, StateFlow<? extends T3> flow3, StateFlow<? extends T4> flow4,
            Function4<? super T1, ? super T2, ? super T3, ? super T4, ? extends R> transform) {
        return FlowExtensionsKt__CombineStatesKt.combineStates(flow, flow2, flow3, flow4, transform);
    }

    public static final <T1, T2, T3, T4, T5, R> StateFlow<R> combineStates(StateFlow<? extends T1> flow,
            StateFlow<? extends T2> flow2, StateFlow<? extends T3> flow3, StateFlow<? extends T4> flow4,
            StateFlow<? extends T5> flow5,
            Function5<? super T1, ? super T2, ? super T3, ? super T4, ? super T5, ? extends R> transform) {
        return FlowExtensionsKt__CombineStatesKt.combineStates(flow, flow2, flow3, flow4, flow5, transform);
    }

    public static final <T1, T2, T3, T4, T5, T6, R> StateFlow<R> combineStates(StateFlow<? extends T1> flow,
            StateFlow<? extends T2> flow2, StateFlow<? extends T3> flow3, StateFlow<? extends T4> flow4,
            StateFlow<? extends T5> flow5, StateFlow<? extends T6> flow6,
            Function6<? super T1, ? super T2, ? super T3, ? super T4, ? super T5, ? super T6, ? extends R> transform) {
        return FlowExtensionsKt__CombineStatesKt.combineStates(flow, flow2, flow3, flow4, flow5, flow6, transform);
    }

    public static final <T1, T2, T3, T4, T5, T6, T7, R> StateFlow<R> combineStates(StateFlow<? extends T1> flow,
            StateFlow<? extends T2> flow2, StateFlow<? extends T3> flow3, StateFlow<? extends T4> flow4,
            StateFlow<? extends T5> flow5, StateFlow<? extends T6> flow6, StateFlow<? extends T7> flow7,
            Function7<? super T1, ? super T2, ? super T3, ? super T4, ? super T5, ? super T6, ? super T7, ? extends R> transform) {
        return FlowExtensionsKt__CombineStatesKt.combineStates(flow, flow2, flow3, flow4, flow5, flow6, flow7,
                transform);
    }

    /**
     * Nine-flow overload, typed with Function9; like the others, it returns the StateFlow straight
     * from the combine-states part.
     */
    public static final <T1, T2, T3, T4, T5, T6, T7, T8, T9, R> StateFlow<R> combineStates(StateFlow<? extends T1> flow,
            StateFlow<? extends T2> flow2, StateFlow<? extends T3> flow3, StateFlow<? extends T4> flow4,
            StateFlow<? extends T5> flow5, StateFlow<? extends T6> flow6, StateFlow<? extends T7> flow7,
            StateFlow<? extends T8> flow8, StateFlow<? extends T9> flow9,
            Function9<? super T1, ? super T2, ? super T3, ? super T4, ? super T5, ? super T6, ? super T7, ? super T8, ? super T9, ? extends R> transform) {
        return FlowExtensionsKt__CombineStatesKt.combineStates(flow, flow2, flow3, flow4, flow5, flow6, flow7, flow8,
                flow9, transform);
    }

    /**
     * Flow overload of onChange: it needs an explicit initial value. The operation is a suspending
     * function of two T values, seen from Java as a Function3 whose last argument is the
     * continuation.
     */
    public static final <T> Object onChange(Flow<? extends T> flow, T initial,
            Function3<? super T, ? super T, ? super Continuation<? super Unit>, ? extends Object> operation,
            Continuation<? super Unit> completion) {
        return FlowExtensionsKt__FlowExtensionsKt.onChange(flow, initial, operation, completion);
    }

    /**
     * Suspending call whose result, delivered through completion, is a Flow of T. The predicate is
     * a suspending function of two T values returning Boolean.
     */
    public static final <T> Object filterChanged(Flow<? extends T> flow, T initial,
            Function3<? super T, ? super T, ? super Continuation<? super Boolean>, ? extends Object> predicate,
            Continuation<? super Flow<? extends T>> completion) {
        return FlowExtensionsKt__FlowExtensionsKt.filterChanged(flow, initial, predicate, completion);
    }

    /**
     * Not suspending: it returns a T directly. The update and predicate both work on single
     * elements of the List held by stateFlow.
     */
    public static final <T> T getAndUpdateInPlace(MutableStateFlow<List<T>> stateFlow,
            Function1<? super T, ? extends T> update, Function1<? super T, Boolean> predicate) {
        return FlowExtensionsKt__MutableStateFlowExtensionsKt.getAndUpdateInPlace(stateFlow, update, predicate);
    }

    /**
     * Suspending call whose result type is T itself.
     */
    public static final <T> Object firstNotNull(StateFlow<? extends T> flow,
            Continuation<? super T> completion) {
        return FlowExtensionsKt__StateFlowExtensionsKt.firstNotNull(flow, completion);
    }

    /**
     * Returns a StateFlow directly, without suspending; transform maps a T1 value to an R value.
     */
    public static final <T1, R> StateFlow<R> mapState(StateFlow<? extends T1> flow,
            Function1<? super T1, ? extends R> transform) {
        return FlowExtensionsKt__StateFlowExtensionsKt.mapState(flow, transform);
    }

    /**
     * Like mapState, but transform yields a StateFlow of R for each T1 rather than a plain R.
     */
    public static final <T1, R> StateFlow<R> flatMapState(StateFlow<? extends T1> flow,
            Function1<? super T1, ? extends StateFlow<? extends R>> transform) {
        return FlowExtensionsKt__StateFlowExtensionsKt.flatMapState(flow, transform);
    }

    /**
     * StateFlow overload with no initial argument. Java picks an overload by argument count, so a
     * StateFlow passed with an initial value and four arguments resolves to the Flow overload
     * above, because a StateFlow is also a Flow.
     */
    public static final <T> Object onChange(StateFlow<? extends T> flow,
            Function3<? super T, ? super T, ? super Continuation<? super Unit>, ? extends Object> operation,
            Continuation<? super Unit> completion) {
        return FlowExtensionsKt__StateFlowExtensionsKt.onChange(flow, operation, completion);
    }
}
