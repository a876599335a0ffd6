package com.jetbrains.toolbox.api.remoteDev.states

import com.jetbrains.toolbox.api.core.ui.color.StateColor

/**
 * A state of the provider's own, with a plain label.
 */
open class CustomRemoteEnvironmentState(
    val label: String,
    val color: StateColor,
    override val isReachable: Boolean = false,
    val iconId: String = EnvironmentStateIcons.NoIcon.id,
    override val isPriorityShow: Boolean = false
) : RemoteEnvironmentState
