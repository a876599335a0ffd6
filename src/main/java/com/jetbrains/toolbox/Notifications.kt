/*
 * Shows info and error messages to the user, suspending while doing so.
 */
package com.jetbrains.toolbox

interface Notifications {
    suspend fun showInfoMessage(message: String)
    suspend fun showErrorMessage(message: String)
}
