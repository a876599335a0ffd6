/*
 * Holds the build's fixed metadata as constants on one object. Only a few values are computed:
 * buildYear from buildDate on each read, userAgent from the os.name system property at
 * initialization, and icon from a classpath resource; agent is the one mutable field.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.platform.image.ImageData
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

object Build {
    val isEAP: Boolean = false
    val isSNAPSHOT: Boolean = false
    val buildNumber = BuildNumber("2.7.0.48109")

    val commitHash = "70c6ecd605341df891881bfeb3ff59c7368f1d68"

    val buildDate = Instant.fromEpochSeconds(1751987851L)
    /**
     * The year is taken in the system's default time zone, so near New Year it can differ from the
     * UTC year.
     */
    val buildYear: Int
        get() = buildDate.toLocalDateTime(TimeZone.currentSystemDefault()).year
    /**
     * Replacing ".SNAPSHOT" with ".999999" turns a snapshot suffix into a numeric component before
     * parsing.
     */
    val pluginApiVersion = BuildNumber("1.3.48109".replace(".SNAPSHOT", ".999999"))

    val isTimeBombEnabled: Boolean = false

    val allowSpoofingJBAConfig: Boolean = false

    val allowChangingFeedSource: Boolean = false

    //Allow plugins that are not signed/validated
    val allowUnsignedPlugins: Boolean = false

    val buildIdentifier: String = "5fdb1f0a-0692-4cd5-beb0-d04ff0787e0b"
    val applicationFullNameVersion: String = "JetBrains Toolbox $buildNumber"
    val userAgent: String = "Toolbox/$buildNumber (${System.getProperty("os.name")})"

    /**
     * The icon is null when the resource is absent; use closes the stream after it is read.
     */
    private val icon = Build::class.java.getResourceAsStream("/toolbox.svg")?.use {
        it.readAllBytes()
    }?.let { ImageData(it, ImageData.Type.SVG) }


    var agent = false
}

/**
 * The major version: the first two components of the build number, e.g. "2.7".
 */
val Build.versionNumber: String
    get() = buildNumber.components.take(2).joinToString(".")

/**
 * The log level used when the settings name none.
 */
val Build.defaultLogLevel: String
    get() = "info"
