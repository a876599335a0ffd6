/*
 * Detects the Linux distribution from release files, once per process. Each provider reads one
 * file and, for every field, takes the first line that the field's regex matches. Providers are
 * tried in list order, /etc/os-release before /etc/lsb-release. The first file that exists and
 * reads without error wins; if none does, an unknown distro with empty version is used.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.text.Regex
import org.tinylog.kotlin.Logger

/**
 * Reads Linux distribution info from a release file, taking for each field
 * the first capture group of the first line its regex matches.
 */
private data class RegexLinuxDistroInfoProvider(
    private val filename: String,
    private val idRegex: Regex,
    private val versionRegex: Regex,
    private val nameRegex: Regex?,
    private val prettyNameRegex: Regex?
) {
    fun collectDistroInfo(): LinuxDistro? {
        val f = File(filename)
        // A missing file gives null, so the next provider is tried.
        if (!f.exists()) return null

        try {
            val lines = f.readLines()
            // Missing fields fall back as follows: id to "unknown", version and name to empty, and
            // pretty name to name.
            val id = lines.firstNotNullOfOrNull { extractId(it) } ?: "unknown"
            val version = lines.firstNotNullOfOrNull { extractVersion(it) } ?: ""
            val name = lines.firstNotNullOfOrNull { extractName(it) } ?: ""
            val prettyName = lines.firstNotNullOfOrNull { extractPrettyName(it) } ?: name
            val result = LinuxDistro(id, version, name, prettyName)
            Logger.info("Linux distribution according to $filename: $result")
            return result
        } catch (e: Exception) {
        }
        return null
    }

    fun extractId(line: String) = match(line, idRegex)

    fun extractVersion(line: String) = match(line, versionRegex)

    fun extractName(line: String) = match(line, nameRegex)

    fun extractPrettyName(line: String) = match(line, prettyNameRegex)

    /**
     * A null regex, as for the name field of lsb-release, never matches. Without a first group,
     * the result is null.
     */
    private fun match(line: String, regex: Regex?) =
        regex?.find(line)?.groupValues?.getOrNull(1)
}

/**
 * Matches a whole KEY=value line with optional double quotes. For example, VERSION_ID="1.2" and
 * VERSION_ID=1.2 both yield 1.2.
 */
private fun releaseFileField(name: String) = Regex("""^$name="?([^"]*)"?\s*$""")

private val linuxDistroInfoProviders = listOf(
    RegexLinuxDistroInfoProvider(
        "/etc/os-release",
        releaseFileField("ID"), releaseFileField("VERSION_ID"), releaseFileField("NAME"), releaseFileField("PRETTY_NAME")
    ),
    RegexLinuxDistroInfoProvider(
        "/etc/lsb-release",
        releaseFileField("DISTRIB_ID"), releaseFileField("DISTRIB_RELEASE"), null, releaseFileField("DISTRIB_DESCRIPTION")
    ),
)

@get:JvmName("linuxOsReleaseInfoOnce")
private val linuxOsReleaseInfo: LinuxDistro by lazy {
    linuxDistroInfoProviders.firstNotNullOfOrNull { it.collectDistroInfo() } ?: LinuxDistro("unknown", "", null, null)
}

/** The Linux distribution, from the first release file that is there; "unknown" without one. */
internal fun getLinuxOsReleaseInfo(): LinuxDistro = linuxOsReleaseInfo
