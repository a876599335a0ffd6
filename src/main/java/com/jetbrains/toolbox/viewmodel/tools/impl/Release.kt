/*
 * Models a release as a chain in which each release may point to a newer update. Both formatters
 * walk that chain recursively, joining each step with an arrow.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.BuildNumber
import kotlinx.datetime.LocalDateTime

data class Release(
  val version: String,
  private val build: BuildNumber,
  private val releaseDate: LocalDateTime?,
  val update: Release?
) {

  fun getFormattedVersion(appendBuild: Boolean): String {
    val currentBuild = if (appendBuild) {
      " (${build})"
    } else {
      ""
    }
    val currentVersion = "$version$currentBuild"
    // With version 1.0, update 1.1 and appendBuild false, this gives "1.0 → 1.1"; recursion stops
    // at the first release whose update is null.
    return update?.let { "$currentVersion → ${update.getFormattedVersion(appendBuild)}" } ?: currentVersion
  }

  fun getFormattedBuild(dateFormatter: (LocalDateTime) -> String): String {
    // When releaseDate is null, the date part is dropped and only the build is printed for that
    // step.
    val currentReleaseDate =
      if (null != releaseDate) {
        " (${dateFormatter(releaseDate)})"
      } else {
        ""
      }

    val currentBuild = "$build$currentReleaseDate"
    return update?.let { "$currentBuild → ${update.getFormattedBuild(dateFormatter)}" } ?: currentBuild
  }

  companion object
}
