/*
 * Raises a tool's freshness period inside a shared, observable Storage state held by the
 * implementer.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.Freshness
import com.jetbrains.toolbox.tools.model.FreshnessPeriod
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn

interface StorageManager {
    val storage: MutableStateFlow<Storage>

    fun setToolFreshness(applicationType: ApplicationType, launchDate: LocalDate?, targetFreshness: Freshness) {
        val lastFreshness = storage.value.getFreshnessPeriodFor(applicationType, launchDate)
        // Stops when no period is recorded for this tool and launch date, or when canBeUpgradedTo
        // rejects the target.
        if (lastFreshness == null || !lastFreshness.canBeUpgradedTo(targetFreshness)) {
            return
        }
        // update sets the flow to one new Storage, so collectors see the change as a single value.
        storage.update { storage ->
            // The new freshness expires at the start of the UTC day after its period
            val log = Clock.System.todayIn(TimeZone.UTC).plus(targetFreshness.days).atStartOfDayIn(TimeZone.UTC)
            // Builds a new map copy in which the entry for this application type is replaced and
            // other types keep theirs.
            storage.copy(
                toolFreshness = storage.toolFreshness.toMutableMap().apply {
                    set(applicationType, FreshnessPeriod(targetFreshness, log))
                }
            )
        }
    }
}
