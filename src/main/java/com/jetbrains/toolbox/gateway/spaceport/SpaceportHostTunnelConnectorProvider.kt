package com.jetbrains.toolbox.gateway.spaceport

import java.util.concurrent.atomic.AtomicLong

/**
 * Source of connection ids, starting at 8000.
 */
private val connectionIdCounter = AtomicLong(8000L)
