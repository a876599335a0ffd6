/*
 * Shows the notice for a failed update, with a message that depends on a given instant.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import kotlinx.datetime.Instant

class UpdateFailedNoticeContent(
    private val tooltip: InstalledToolViewState.UpdateItem.Companion.FailureReasonTooltip,
) {

    @Composable
    operator fun invoke(it: Instant) {
        // The tooltip must be the Dynamic variant, because this unchecked cast throws
        // ClassCastException for any other FailureReasonTooltip.
        ToolUpdateFailedNotice((tooltip as InstalledToolViewState.UpdateItem.Companion.FailureReasonTooltip.Dynamic).getMessage(it))
    }
}
