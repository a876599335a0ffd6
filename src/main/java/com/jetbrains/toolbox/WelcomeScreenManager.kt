/*
 * Declares a lookup that supplies the welcome screen model for a channel.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.WelcomeScreenModel

interface WelcomeScreenManager {
  fun getModel(channelId: ChannelId): WelcomeScreenModel
}
