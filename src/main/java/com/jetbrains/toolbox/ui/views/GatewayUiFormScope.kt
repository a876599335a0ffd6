package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Defines a dialog layout structure as a form.
 * The form is expected to be structured as:
 *
 * icon -> heading -> description -> fields -> actions
 */
interface GatewayUiFormScope {

    /**
     * Icon at the top of the form.
     */
    @Composable
    fun icon(modifier: Modifier = Modifier)

    /**
     * Heading or title of the form.
     */
    @Composable
    fun heading(modifier: Modifier = Modifier)

    /**
     * Subheading or description of the form.
     */
    @Composable
    fun description(modifier: Modifier = Modifier)

    /**
     * Actual data fields of the form.
     */
    @Composable
    fun fields(modifier: Modifier = Modifier)

    /**
     * Action button area.
     */
    @Composable
    fun actions(modifier: Modifier = Modifier)
}
