/*
 * Keeps registered values in insertion order, duplicates included, and returns a copy on every
 * read.
 */
package com.jetbrains.toolbox.tools.model.subscription

class WritableRegistry<T> : Registry<T> {

    private val registry = mutableListOf<T>()

    fun register(value: T): T {
        registry.add(value)
        return value
    }

    override val all: List<T> get() = registry.toList()
}
