/*
 * Describes which IDE version to pick as one of three variants: the latest of a quality, a fixed
 * version, or a TeamCity build. Each variant renders itself twice, as toString text and as a
 * localizable string from SpaceportProvider's factory, and the two need not match.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.serialization.Serializable

/**
 * Decoding goes through PreferredIdeVersionSerializer, which picks the subclass from a "className"
 * string, so a new subclass also needs a branch there.
 */
@Serializable(with = PreferredIdeVersionSerializer::class)
sealed class PreferredIdeVersion {
  abstract fun presentationString(): LocalizableString

  @Serializable
  data class LatestOfQuality(val minimumQuality: IdeVersionQuality) : PreferredIdeVersion() {
    override fun toString(): String {
      return "Latest ${minimumQuality.name}"
    }

    override fun presentationString(): LocalizableString {
      // The {{minimumQualityName}} placeholder is filled from the pair with the enum constant's
      // name, not with a translated label.
      return SpaceportProvider.localizableStringFactory.ptrl("Latest {{minimumQualityName}}", "minimumQualityName" to minimumQuality.name)
    }

  }

  @Serializable
  data class Fixed(val version: String, val quality: IdeVersionQuality) : PreferredIdeVersion() {
    override fun toString(): String {
      return "$version ${quality.name}"
    }

    override fun presentationString(): LocalizableString {
      // Shows only the version string and leaves out the quality that toString appends.
      return SpaceportProvider.localizableStringFactory.ptrl(version)
    }
  }

  @Serializable
  data class TeamcityBuild(val buildId: String, val backendArtifactLocation: String) : PreferredIdeVersion() {
    override fun toString(): String {
      return "TeamCity Build $buildId ($backendArtifactLocation)"
    }

    override fun presentationString(): LocalizableString {
      return SpaceportProvider.localizableStringFactory.ptrl("TeamCity Build {{buildNumber}}", "buildNumber" to buildId)
    }
  }
}
