/*
 * Passes only Notification events on to the wrapped collector and silently drops every other
 * UIEvent.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.UIEvent

import kotlinx.coroutines.flow.FlowCollector

class NotificationFilterCollector(private val collector: FlowCollector<UIEvent.Notification>) : FlowCollector<UIEvent> {
    override suspend fun emit(value: UIEvent) {
        if (value is UIEvent.Notification) {
            collector.emit(value)
        }
    }
}
