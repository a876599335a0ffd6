/*
 * Holds one radio option: its value, enabled flag, label and optional description.
 */
package org.jetbrains.crystal

import androidx.compose.runtime.Composable

data class RadioItem<T>(
  val value: T,
  val enabled: Boolean = true,
  val description: (@Composable () -> Unit)? = null,
  val content: @Composable () -> Unit
)
