/*
 * Holds what the tool list shows for one installable tool and scores the tool against a search
 * filter. Each matched category adds two raised to that category's rank. The languages category
 * also checks technologies, which are parsed lazily from the HTML description.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.valueMatches
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.SupportedLanguage
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.licensing.LicenseInfo
import com.jetbrains.toolbox.platform.image.ImageId
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.FreshnessPeriod
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.Rankable
import kotlin.math.pow

/**
 * The headings after which a tool's description lists its languages and technologies.
 */
private val supportedLanguagesPrefixes = listOf("Supported languages:", "Languages and technologies:", "Technologies:")

/**
 * A data model class holding data for an available tool
 * */
data class AvailableToolViewState(
    val toolId: ApplicationType,
    val name: String,
    val description: String,
    val vendor: String?,
    val icon: ImageId?,
    val stableVersionName: String,
    val latestBuildNumber: BuildNumber,
    val freshnessPeriod: FreshnessPeriod?,
    val licenseInfo: LicenseInfo?,
    private val languages: List<SupportedLanguage>,
    private val htmlDescription: String?,
    private val bestDistribution: DistributionId,
) : Rankable {
    // Takes the first prefix in list order that occurs anywhere in the HTML, not the earliest one
    // in the text. No HTML, no prefix or an unrecognised layout all yield an empty string.
    private val technologies: String by lazy {
        htmlDescription?.let { htmlDescription ->
            supportedLanguagesPrefixes.firstOrNull { htmlDescription.contains(it) }?.let { prefix ->
                htmlDescription.substringAfter(prefix)
            }?.let { technologiesString ->
                when {
                    // For example, "Supported languages:<br>Python, R" gives "Python, R". A space
                    // after the colon matches neither branch and yields an empty string.
                    technologiesString.startsWith("<br>") -> technologiesString.substringAfter("<br>")
                    // For example, "Technologies:<ul><li>Java</li><li>Kotlin</li></ul>" keeps
                    // "Java</li><li>Kotlin", which is then split and joined as "Java, Kotlin".
                    technologiesString.startsWith("<ul>") ->
                        technologiesString.substringAfter("<li>").substringBeforeLast("</li>").split("</li><li>")
                            .joinToString()
                    else -> ""
                }
            }
        } ?: ""
    }
    // Recomputed on each read, and the vendor clause appears only when vendor is non-null.
    val accessibleContent: LocalizableString
        get() = vendor?.let { vendor ->
            trl(
                "{{toolName}} by {{vendor}}: {{description}}. Click to learn more.",
                "toolName" to name,
                "vendor" to vendor,
                "description" to description
            )
        } ?: trl(
            "{{toolName}}: {{description}}. Click to learn more.",
            "toolName" to name,
            "description" to description
        )

    /**
     * @return a match score for this tool based on the provided filter, 0 meaning no match at all
     * and anything else represents the match score,the bigger, the better
     */
    override fun rankByMatch(filter: String): Int {
        // An empty filter gives every tool the same default score instead of checking any
        // category.
        if (filter.isEmpty()) {
            return 2.0.pow(AvailableToolMatchRanks.Default.rank).toFloat().toInt()
        }

        var rank = 0f
        // The single letters R and C, in either case, score for the dataSpell tool id and for
        // cLion or appCode, even when the name does not match.
        if ((filter.equals("R", ignoreCase = true) && toolId == WellKnownApplications.dataSpell) || (filter.equals("C", ignoreCase = true) && (toolId == WellKnownApplications.cLion || toolId == WellKnownApplications.appCode))) {
            rank += 2.0.pow(AvailableToolMatchRanks.OneLetterLanguage.rank).toFloat()
        }
        if (name.valueMatches(filter)) {
            rank += 2.0.pow(AvailableToolMatchRanks.Name.rank).toFloat()
        }

        if (description.valueMatches(filter)) {
            rank += 2.0.pow(AvailableToolMatchRanks.Description.rank).toFloat()
        }

        // Display names are joined with ", ", so a filter can match across them. A hit in either
        // source adds the Language weight only once.
        if (languages.joinToString { it.displayName }.valueMatches(filter) || technologies.valueMatches(filter)) {
            rank += 2.0.pow(AvailableToolMatchRanks.Language.rank).toFloat()
        }

        // The weights add up as a Float and are truncated, so 0 means that no category matched.
        return rank.toInt()
    }
}
