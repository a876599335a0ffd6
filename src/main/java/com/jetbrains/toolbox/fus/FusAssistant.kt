/*
 * Bundles a reporting endpoint, a sending permission flag and an event validation hook.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.model.lion3.LogEvent

data class FusAssistant(val url: String, val actualSendingPermitted: Boolean, val validateEvent: (LogEvent) -> LogEvent)
