package com.jetbrains.toolbox.gateway.spaceport

import java.util.concurrent.atomic.AtomicLong

private val connectionIdCounter = AtomicLong(7000)

/**
 * Keeps just the first frame from this package, or null when no frame matches.
 */
private fun washedStacktrace(e: Throwable): String? = e.stackTrace.firstOrNull { it.className.contains("com.jetbrains.toolbox.gateway.spaceport") }?.toString()
