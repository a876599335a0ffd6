package com.jetbrains.toolbox

import com.jetbrains.toolbox.platform.image.ImageData
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

object Build {
    val isEAP: Boolean = false
    val isSNAPSHOT: Boolean = false
    val BuildNumber = BuildNumber("2.7.0.48109")

    val CommitHash = "70c6ecd605341df891881bfeb3ff59c7368f1d68"

    /**
     * The value is in epoch seconds.
     */
    val BuildDate = Instant.fromEpochSeconds(1751987851L)
    /**
     * The year follows the system time zone, so builds made near New Year can report different
     * years.
     */
    val buildYear: Int
        get() = BuildDate.toLocalDateTime(TimeZone.currentSystemDefault()).year
    /**
     * A ".SNAPSHOT" suffix becomes the numeric component 999999 before parsing.
     */
    val PluginApiVersion = BuildNumber("1.3.48109".replace(".SNAPSHOT", ".999999"))

    val IsTimeBombEnabled: Boolean = false

    val AllowSpoofingJBAConfig: Boolean = false

    val AllowChangingFeedSource: Boolean = false

    //Allow plugins that are not signed/validated
    val AllowUnsignedPlugins: Boolean = false

    val BuildIdentifier: String = "5fdb1f0a-0692-4cd5-beb0-d04ff0787e0b"
    val ApplicationFullNameVersion: String = "JetBrains Toolbox $BuildNumber"
    val UserAgent: String = "Toolbox/$BuildNumber (${System.getProperty("os.name")})"

    /**
     * This is null when the resource is missing from the classpath.
     */
    private val Icon = Build::class.java.getResourceAsStream("/toolbox.svg")?.use {
        it.readAllBytes()
    }?.let { ImageData(it, ImageData.Type.SVG) }


    var isAgent = false
}
