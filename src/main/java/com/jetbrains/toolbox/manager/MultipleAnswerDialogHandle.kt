/*
 * Handle for a dialog that is asked repeatedly: request suspends for a String or null.
 */
package com.jetbrains.toolbox.manager

interface MultipleAnswerDialogHandle {
    suspend fun request(): String?

    suspend fun close()
}
