/*
 * Runtime exception whose message appends "is called on main thread." to the given text.
 */
package com.jetbrains.toolbox.common.concurrent

class IoOnMainThreadException(message: String): RuntimeException("$message is called on main thread.")
