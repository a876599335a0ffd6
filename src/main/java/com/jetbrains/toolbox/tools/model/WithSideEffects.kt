package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.sortedTopologically

/**
 * Something that a handler changes, so that handlers can be ordered after the ones they depend on.
 */
interface SideEffect

interface WithSideEffects {

    val sideEffects: Collection<SideEffect>
        get() = emptyList()

    val runAfter: Collection<SideEffect>
        get() = emptyList()

    /**
     * True when any of other's side effects appears in this runAfter.
     */
    fun dependsOn(other: WithSideEffects): Boolean =
        other.sideEffects.any { runAfter.contains(it) }
}

/**
 * Orders handlers so that each comes after those whose side effects it runs after.
 */
fun <T : WithSideEffects> Iterable<T>.sortedTopologically(): List<T> {
  val all = toList()
  return all.sortedTopologically { all.filter { other -> other !== this && dependsOn(other) } }
}
