/*
 * Serializable pair of a setting value and its forced flag, unforced by default.
 */
package com.jetbrains.toolbox.enterprise.settings

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseToolboxSetting<T>(val value: T, val forced: Boolean = false)
