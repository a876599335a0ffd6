/*
 * Keeps the app's persisted state as a serializable data class whose JSON keys are the snake_case
 * names set by SerialName. Every field has a default, so a key missing from the file decodes to
 * that default, and timestamps left at zero mean never set. Its one method picks a tool's
 * freshness period: a recorded entry in toolFreshness wins over anything derived, and only when
 * none exists is an Unseen period built from the launch date.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.Freshness
import com.jetbrains.toolbox.tools.model.FreshnessPeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The app's own state between runs (not user settings), kept as JSON by [StorageManagerImpl].
 * Times are epoch milliseconds.
 */
@Serializable
data class Storage(
    @SerialName("first_run_date") val firstRunDate: String? = null,
    val onboarding: Onboarding = Onboarding(),
    @SerialName("tool_freshness") val toolFreshness: Map<ApplicationType, FreshnessPeriod> = emptyMap(),
    @SerialName("selected_main_page_tab") val selectedMainPageTab: Tab = Tab.Tools,
    @SerialName("expanded_list_sections") val expandedListSections: Map<String, Boolean> = emptyMap(),
    @SerialName("display_available_services") val displayAvailableServices: Boolean = true,
    @SerialName("display_available_subscriptions") val displayAvailableSubscriptions: Boolean = true,
    @SerialName("display_available_tools") val displayAvailableTools: Boolean = true,
    @SerialName("last_shown_whats_new_build_number") val lastShownWhatsNewBuildNumber: BuildNumber? = null,
    @SerialName("accepted_license_agreement_hashes") val acceptedLicenseAgreementHashes: Set<String> = emptySet(),
    @SerialName("preferred_keychain") val preferredKeychain: String? = null,
    @SerialName("datalore_connected") val dataloreConnected: Boolean = false,
    @SerialName("skip_update_preview_feed_until") val skipUpdatePreviewFeedUntil: Long = 0L,
    @SerialName("feed_skip_retry_after") val feedSkipRetryAfter: Long = 0L,
    @SerialName("previous_feed_success") val previousFeedSuccess: Long = 0L,
    @SerialName("last_feed_update_timestamp") val lastFeedUpdateTimestamp: Long = 0L,
) {
    /**
     * The recorded period of the tool or, for a tool never recorded, an Unseen period that runs
     * from its launch date; null when neither is known.
     */
    fun getFreshnessPeriodFor(applicationType: ApplicationType, launchDate: LocalDate?): FreshnessPeriod? =
        toolFreshness[applicationType] ?: launchDate?.let {
            // The instant passed is midnight UTC of the day Freshness.Unseen.days after launch: a
            // launch on day D with N days gives the start of day D+N in UTC. Fixing the zone to
            // UTC makes every machine compute the same instant, whatever its local zone.
            FreshnessPeriod(Freshness.Unseen, it.plus(Freshness.Unseen.days).atStartOfDayIn(TimeZone.UTC))
        }
}
