package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.flow.StateFlow

/**
 * A no-op implementation of [LaunchRestrictionManager] that doesn't actually handle launch restrictions.
 * All methods are no-ops, and [isLaunchProhibited] always returns an empty map.
 */
class EmptyLaunchRestrictionManager : LaunchRestrictionManager {
    /**
     * Created once with an empty map and never updated, so collectors always see no channel as
     * restricted.
     */
    private val isLaunchProhibited =
        SingleStateFlow<Map<ChannelId, Set<LaunchRestrictionManager.LaunchProhibitionReason>>>(emptyMap())

    override fun isLaunchProhibited(): StateFlow<Map<ChannelId, Set<LaunchRestrictionManager.LaunchProhibitionReason>>> {
        return isLaunchProhibited
    }

    /**
     * Calls are ignored, so a prohibition made here never appears in the flow.
     */
    override fun prohibitLaunch(channelId: ChannelId, reason: LaunchRestrictionManager.LaunchProhibitionReason) {
        // no-op
    }

    override fun allowLaunch(channelId: ChannelId, reason: LaunchRestrictionManager.LaunchProhibitionReason?) {
        // no-op
    }
}
