/*
 * Distinguishes whether a plugin operation is an install or an update.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

enum class ProgressType {
    INSTALL,
    UPDATE,
}
