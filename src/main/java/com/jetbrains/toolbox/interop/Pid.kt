/*
 * Wraps a process id in a serializable inline value printed as its bare number.
 */
package com.jetbrains.toolbox.interop

import kotlinx.serialization.Serializable

/** An operating-system process id. */
@Serializable
@JvmInline
value class Pid(val value: Long) {
    override fun toString(): String = value.toString()
}
