/*
 * Keeps per-channel launch prohibitions in one MutableStateFlow that holds an immutable map,
 * exposed read-only through isLaunchProhibited. Both mutators replace the whole map via update,
 * which retries on contention, so concurrent calls do not lose changes and collectors see each new
 * map.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.LaunchRestrictionManager.LaunchProhibitionReason
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * A thread-safe implementation of [LaunchRestrictionManager].
 */
class LaunchRestrictionManagerImpl: LaunchRestrictionManager {

    private val _launchProhibited = MutableStateFlow<Map<ChannelId, Set<LaunchProhibitionReason>>>(emptyMap())
    private val isLaunchProhibited: StateFlow<Map<ChannelId, Set<LaunchProhibitionReason>>> = _launchProhibited.asStateFlow()

    override fun isLaunchProhibited(): StateFlow<Map<ChannelId, Set<LaunchProhibitionReason>>> {
        return isLaunchProhibited
    }

    override fun prohibitLaunch(channelId: ChannelId, reason: LaunchProhibitionReason) {
        // Adds the reason to the channel's set, creating the set if absent; adding a reason that
        // is already present leaves the set unchanged.
        _launchProhibited.update { it + (channelId to (it[channelId]?.plus(reason) ?: setOf(reason))) }
    }

    override fun allowLaunch(channelId: ChannelId, reason: LaunchProhibitionReason?) {
        _launchProhibited.update {
            if (reason == null) {
                it - channelId
            } else {
                val reasons = it[channelId]
                if (reasons == null) {
                    it
                } else {
                    // Removing the last reason drops the channel key, so {A:
                    // {CONFIGURING_BY_ENTERPRISE}} minus that reason becomes an empty map and no
                    // key maps to an empty set.
                    val newReasons = reasons - reason
                    if (newReasons.isEmpty()) {
                        it - channelId
                    } else {
                        it + (channelId to newReasons)
                    }
                }
            }
        }
    }
}
