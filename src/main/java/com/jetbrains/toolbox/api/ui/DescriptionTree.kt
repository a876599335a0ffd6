package com.jetbrains.toolbox.api.ui

import com.jetbrains.toolbox.api.localization.LocalizableString

/**
 * A piece of a longer explanation: text, code, a list or an action that fixes the problem.
 */
sealed class DescriptionTree {
    data class Text(val text: LocalizableString) : DescriptionTree()

    data class Code(val text: String) : DescriptionTree()

    data class Bulletpoints(val bulletpoints: List<LocalizableString>) : DescriptionTree()

    data class Action(val text: LocalizableString, val action: FixAction) : DescriptionTree()

    /**
     * Runs a fix; true when it worked.
     */
    fun interface FixAction {
        suspend fun execute(): Boolean
    }
}
