/*
 * Holds the chat view's icons as object properties, each loaded once through IconLoader.loadIcon
 * from an SVG resource path when the object is first accessed; some calls pass false as a second
 * argument, the rest use the loader's default.
 */
package com.jetbrains.toolbox.ui.views.chat.icons

import com.jetbrains.toolbox.ui.icons.IconLoader

object ChatIcons {
    private val AI = IconLoader.loadIcon("/icons/providers/ai-assistant.svg", false)
    val SEND = IconLoader.loadIcon("/icons/providers/chat-send.svg")
    val STOP = IconLoader.loadIcon("/icons/stop.svg", false)

    private val ANTHROPIC = IconLoader.loadIcon("/icons/providers/anthropic.svg")
    private val GOOGLE = IconLoader.loadIcon("/icons/providers/google.svg", false)
    private val OPEN_AI = IconLoader.loadIcon("/icons/providers/open-ai.svg")
    val JETBRAINS = IconLoader.loadIcon("/icons/jetbrains.svg", false)
}
