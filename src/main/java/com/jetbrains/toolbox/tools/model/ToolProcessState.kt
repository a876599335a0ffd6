package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.station.comms.services.IdeConnection

/**
 * True only for RunningProcess and its subtypes.
 */
public val ToolProcessState.isRunning: Boolean
    get() = this is ToolProcessState.RunningProcess

/**
 * Null for any state that does not implement HasPid.
 */
public val ToolProcessState.pidOrNull: Pid?
    get() {
        if (this is ToolProcessState.HasPid) {
            return this.pid
        }
        return null
    }

/**
 * Null whenever the state does not implement MaybeHasChannelId.
 */
public val ToolProcessState.channelIdOrNull: ChannelId?
    get() {
        if (this is ToolProcessState.MaybeHasChannelId) {
            return this.channelId
        }
        return null
    }

public val ToolProcessState.connectionOrNull: IdeConnection?
    get() {
        if (this is ToolProcessState.MaybeHasConnection) {
            return this.connection
        }
        return null
    }
