package com.jetbrains.toolbox.api.ui.actions

/**
 * An action that runs when it is chosen.
 */
interface RunnableActionDescription : ActionDescription {
    /**
     * An icon as a data URL, or null for none.
     */
    val icon: String? get() = null

    /**
     * Whether the same action also stands in the parent's menu.
     */
    val isParentDuplicate: Boolean get() = false

    val isEnabled: Boolean get() = true

    val isDangerous: Boolean get() = false

    /**
     * Whether the page that shows the action closes when it runs.
     */
    val shouldClosePage: Boolean get() = false

    val isSuitableForEnvironmentView: Boolean get() = true

    /**
     * Checked before [run]; false keeps the action from running.
     */
    fun validate(): Boolean = true

    fun run()
}
