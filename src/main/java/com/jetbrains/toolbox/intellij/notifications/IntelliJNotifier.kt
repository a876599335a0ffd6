/*
 * Sends one IntelliJNotification to an IDE as a suspending call.
 */
package com.jetbrains.toolbox.intellij.notifications

interface IntelliJNotifier {
    suspend fun showNotification(notification: IntelliJNotification)
}
