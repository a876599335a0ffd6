/*
 * Builds StateFlows derived from several StateFlows. Every overload packs its inputs into one list
 * and hands it to combineAll, which gives DerivedStateFlow two things: a function that reads all
 * current values at once, and a combine flow that recomputes on each change. The typed overloads
 * cast list items back to their own types by position, which the unchecked-cast suppression
 * allows.
 */
@file:JvmName("FlowExtensionsKt__CombineStatesKt")
@file:Suppress("UNCHECKED_CAST")

package com.jetbrains.toolbox.common.coroutines.flow

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine

/**
 * A [StateFlow] whose value is [transform] of the current values of [flows], in their order: read
 * at once through [StateFlow.value], and emitted again whenever one of them changes.
 */
fun <T, R> combineStates(flows: List<StateFlow<T>>, transform: (List<T>) -> R): StateFlow<R> =
  combineAll(flows) { transform(it as List<T>) }

/**
 * The JVM name keeps this extension apart from the top-level list form, which would otherwise have
 * the same JVM signature.
 */
@JvmName("combineStatesOfList")
fun <T, R> List<StateFlow<T>>.combineStates(transform: (List<T>) -> R): StateFlow<R> = combineStates(this, transform)

/**
 * The transform runs on both paths: over the current values when the value is read, and over the
 * array that combine gives on each emission; asList wraps that array without copying it. For
 * example, with inputs 1 and 2 and a summing transform, the value is 3; after the second input
 * becomes 5, combine emits 6.
 */
private fun <R> combineAll(flows: List<StateFlow<Any?>>, transform: (List<Any?>) -> R): StateFlow<R> =
  DerivedStateFlow({ transform(flows.map { it.value }) }, combine(flows) { transform(it.asList()) })

/**
 * The items it[0] and it[1] follow the order of listOf, so the value of the first flow always
 * lands in T1 and the value of the second in T2.
 */
fun <T1, T2, R> combineStates(
  flow: StateFlow<T1>, flow2: StateFlow<T2>,
  transform: (T1, T2) -> R,
): StateFlow<R> = combineAll(listOf(flow, flow2)) { transform(it[0] as T1, it[1] as T2) }

/**
 * Three inputs, cast back by their position in the list.
 */
fun <T1, T2, T3, R> combineStates(
  flow: StateFlow<T1>, flow2: StateFlow<T2>, flow3: StateFlow<T3>,
  transform: (T1, T2, T3) -> R,
): StateFlow<R> = combineAll(listOf(flow, flow2, flow3)) { transform(it[0] as T1, it[1] as T2, it[2] as T3) }

/**
 * Four inputs, cast by position in the same way.
 */
fun <T1, T2, T3, T4, R> combineStates(
  flow: StateFlow<T1>, flow2: StateFlow<T2>, flow3: StateFlow<T3>, flow4: StateFlow<T4>,
  transform: (T1, T2, T3, T4) -> R,
): StateFlow<R> = combineAll(listOf(flow, flow2, flow3, flow4)) { transform(it[0] as T1, it[1] as T2, it[2] as T3, it[3] as T4) }

/**
 * Five inputs, cast by position in the same way.
 */
fun <T1, T2, T3, T4, T5, R> combineStates(
  flow: StateFlow<T1>, flow2: StateFlow<T2>, flow3: StateFlow<T3>, flow4: StateFlow<T4>, flow5: StateFlow<T5>,
  transform: (T1, T2, T3, T4, T5) -> R,
): StateFlow<R> = combineAll(listOf(flow, flow2, flow3, flow4, flow5)) { transform(it[0] as T1, it[1] as T2, it[2] as T3, it[3] as T4, it[4] as T5) }

/**
 * Six inputs, cast by position in the same way.
 */
fun <T1, T2, T3, T4, T5, T6, R> combineStates(
  flow: StateFlow<T1>, flow2: StateFlow<T2>, flow3: StateFlow<T3>, flow4: StateFlow<T4>, flow5: StateFlow<T5>, flow6: StateFlow<T6>,
  transform: (T1, T2, T3, T4, T5, T6) -> R,
): StateFlow<R> = combineAll(listOf(flow, flow2, flow3, flow4, flow5, flow6)) { transform(it[0] as T1, it[1] as T2, it[2] as T3, it[3] as T4, it[4] as T5, it[5] as T6) }

/**
 * Seven inputs, cast by position in the same way.
 */
fun <T1, T2, T3, T4, T5, T6, T7, R> combineStates(
  flow: StateFlow<T1>, flow2: StateFlow<T2>, flow3: StateFlow<T3>, flow4: StateFlow<T4>, flow5: StateFlow<T5>, flow6: StateFlow<T6>, flow7: StateFlow<T7>,
  transform: (T1, T2, T3, T4, T5, T6, T7) -> R,
): StateFlow<R> = combineAll(listOf(flow, flow2, flow3, flow4, flow5, flow6, flow7)) { transform(it[0] as T1, it[1] as T2, it[2] as T3, it[3] as T4, it[4] as T5, it[5] as T6, it[6] as T7) }

/**
 * Nine inputs, cast by position in the same way.
 */
fun <T1, T2, T3, T4, T5, T6, T7, T8, T9, R> combineStates(
  flow: StateFlow<T1>, flow2: StateFlow<T2>, flow3: StateFlow<T3>, flow4: StateFlow<T4>, flow5: StateFlow<T5>, flow6: StateFlow<T6>, flow7: StateFlow<T7>, flow8: StateFlow<T8>, flow9: StateFlow<T9>,
  transform: (T1, T2, T3, T4, T5, T6, T7, T8, T9) -> R,
): StateFlow<R> = combineAll(listOf(flow, flow2, flow3, flow4, flow5, flow6, flow7, flow8, flow9)) { transform(it[0] as T1, it[1] as T2, it[2] as T3, it[3] as T4, it[4] as T5, it[5] as T6, it[6] as T7, it[7] as T8, it[8] as T9) }

/**
 * The receiver becomes the first input. The JVM name keeps this apart from the top-level two-flow
 * form, which has the same JVM signature.
 */
@JvmName("combineStatesWith")
fun <T1, T2, R> StateFlow<T1>.combineStates(flow2: StateFlow<T2>, transform: (T1, T2) -> R): StateFlow<R> =
  combineStates(this, flow2, transform)

/**
 * This shares the JVM name of the two-flow extension and is told apart from it by its extra
 * parameter.
 */
@JvmName("combineStatesWith")
fun <T1, T2, T3, R> StateFlow<T1>.combineStates(
  flow2: StateFlow<T2>,
  flow3: StateFlow<T3>,
  transform: (T1, T2, T3) -> R,
): StateFlow<R> = combineStates(this, flow2, flow3, transform)
