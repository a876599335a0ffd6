package com.jetbrains.toolbox.api.ui.actions

/**
 * A separator between groups of actions.
 */
interface ActionDelimiter : ActionDescription
