/*
 * Turns an empty collection into null, keeping the receiver's own type.
 */
package com.jetbrains.toolbox.common.extensions

val <T, R : Collection<T>> R.nullIfEmpty: R?
    get() = if (isEmpty()) null else this
