package com.jetbrains.toolbox.tools.model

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
