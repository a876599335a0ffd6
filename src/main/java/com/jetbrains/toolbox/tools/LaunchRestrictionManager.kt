package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.flow.StateFlow

/**
 * Manages restrictions on tool launching.
 * This interface provides functionality to track and manage restrictions that prevent the tools
 * of specific channels from launching, for example while they are being configured by an enterprise.
 */
interface LaunchRestrictionManager {
    /**
     * A state flow that emits a map of launch restrictions. The map keys are [ChannelId]s,
     * and the values are sets of [LaunchProhibitionReason]s explaining why a channel's tools
     * cannot be launched
     * Emits an empty map when no launch restrictions are in effect
     *
     * @see LaunchProhibitionReason
     */
    fun isLaunchProhibited(): StateFlow<Map<ChannelId, Set<LaunchProhibitionReason>>>

    /**
     * Prohibits launching tools for a specific channel.
     *
     * @param channelId The [ChannelId] of the channel whose launch restriction is being modified.
     * @param reason One of [LaunchProhibitionReason] explaining why launch is prohibited.
     *
     * @see LaunchProhibitionReason
     * @see allowLaunch
     */
    fun prohibitLaunch(channelId: ChannelId, reason: LaunchProhibitionReason)

    /**
     * Allows launching tools for a specific channel.
     *
     * @param channelId The [ChannelId] of the channel whose launch restriction is being modified.
     * @param reason The specific [LaunchProhibitionReason] to remove.
     *               - If provided, only this specific reason will be lifted.
     *               - If null, all restrictions for the given channel will be removed.
     *
     * @see LaunchProhibitionReason
     * @see prohibitLaunch
     */
    fun allowLaunch(channelId: ChannelId, reason: LaunchProhibitionReason? = null)

    /**
     * An enum class representing reasons for launch prohibitions.
     */
    enum class LaunchProhibitionReason {
        /**
         * Indicates that a tool is being configured by an enterprise and should not be launched.
         */
        CONFIGURING_BY_ENTERPRISE
    }
}
