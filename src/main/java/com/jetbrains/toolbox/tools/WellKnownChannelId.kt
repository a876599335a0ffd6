/*
 * Holds one fixed ChannelId constant, named Toolbox, for shared reference.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId

object WellKnownChannelId {
    val Toolbox = ChannelId("jetbrains-0000-0000-0000-toolbox-app2")
}
