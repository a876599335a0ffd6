/*
 * Immutable pair of two boolean flags, compared and copied by value as a data class.
 */
package com.jetbrains.toolbox.ui

data class PartialInternalSettings(val enabled: Boolean, val gateway: Boolean)
