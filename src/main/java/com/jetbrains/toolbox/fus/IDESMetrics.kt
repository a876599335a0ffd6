/*
 * Declares timing of a named suspending block that returns the block's own result.
 */
package com.jetbrains.toolbox.fus

interface IDESMetrics {
    suspend fun <T> measureDuration(
        name: String,
        block: suspend () -> T,
    ): T
}
