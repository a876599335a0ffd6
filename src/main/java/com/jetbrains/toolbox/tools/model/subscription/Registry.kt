/*
 * Gives read access to a list of T items.
 */
package com.jetbrains.toolbox.tools.model.subscription

interface Registry<T> {
    val all: List<T>
}
