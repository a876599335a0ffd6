/*
 * Pairs a value with the label shown on its toggle button.
 */
package org.jetbrains.crystal

data class ToggleButtonItem<T>(val value: T, val text: String)
