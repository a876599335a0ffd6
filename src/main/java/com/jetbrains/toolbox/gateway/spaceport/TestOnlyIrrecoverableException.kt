/*
 * Declares an IllegalStateException subtype whose only state is its message string.
 */
package com.jetbrains.toolbox.gateway.spaceport

class TestOnlyIrrecoverableException(message: String) : IllegalStateException(message)
