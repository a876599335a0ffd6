/*
 * Handles one channel state class, returning an event in reply or null.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.State
import kotlin.reflect.KClass

interface ChannelStateWorker<CS : State> {
    val state: KClass<CS>

    suspend fun handle(state: CS): ChannelEvent?
}
