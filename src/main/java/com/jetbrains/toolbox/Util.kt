/*
 * Builds issue-report links that carry the current build version and the target OS, and offers a
 * case-insensitive substring filter.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.platform.OS
import java.net.URLEncoder

/**
 * An empty filter matches every string.
 */
fun String.valueMatches(filter: String): Boolean = filter.isEmpty() || contains(filter, ignoreCase = true)

fun generateReportIssueUrl(targetOS: String = OS.kernelName) =
  "https://support.example/app-support?${setAffectedVersions()}&${setOS(targetOS)}"

fun generateReportIssueUrl(summary: String, description: String, targetOS: String = OS.kernelName) =
  "https://issues.example/newIssue?project=TBX&type=Bug&${setAffectedVersions()}&${setOS(targetOS)}&summary=${summary.encodeParameter()}&description=${description.encodeParameter()}"

private fun setAffectedVersions() =
  "c=Affected%20versions%20${Build.versionNumber}"

/**
 * Removes every other listed OS and adds the target. For example, Linux gives remove OS macOS
 * remove OS Windows add OS Linux, with %20 in place of the spaces.
 */
private fun setOS(targetOS: String): String {
  val oses = listOf("Linux", "macOS", "Windows")
  val removeOsesArg = oses
    .filterNot { it == targetOS }
    .joinToString("%20") { os -> "remove%20OS%20$os" }
  return "c=$removeOsesArg%20add%20OS%20$targetOS"
}

private fun String.encodeParameter() = URLEncoder.encode(this, "UTF-8")
