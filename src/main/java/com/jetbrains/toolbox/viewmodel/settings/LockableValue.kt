/*
 * Pairs a setting value with a flag telling whether that value is locked.
 */
package com.jetbrains.toolbox.viewmodel.settings

data class LockableValue<T>(val value: T, val isLocked: Boolean)
