/*
 * Describes one v1 feed entry, which is one build of one tool, with snake_case JSON keys mapped by
 * SerialName. The v2 conversion groups entries by applicationType and then by version. Tool facts
 * such as name, vendor, orderValue and supersedes come from a tool's first entry, and version
 * facts such as quality and majorVersion come from the first entry of each version. Build, dates,
 * package and install actions come from every entry. orderValue defaults to Int.MAX_VALUE, the
 * three dates decode through IsoLocalDateTimeSerializer, and most strings go through the interning
 * serializer.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One build of one tool, as the v1 feed lists it under "entries". Only the application id, name,
 * version, build and package are required; everything else may be missing.
 */
@Serializable
data class RemoteFeedItem(
  @SerialName("application_id") val applicationType: ApplicationType,
  @Serializable(with = FeedInterningStringSerializer::class) val name: String,
  @Serializable(with = FeedInterningStringSerializer::class) val version: String,
  val build: BuildNumber,
  @SerialName("ordinal_build") val ordinalBuild: BuildNumber? = null,
  val quality: ApplicationQuality? = null,
  @SerialName("major_version") val majorVersion: ApplicationMajorVersion? = null,
  val `package`: ApplicationPackage,
  val licensing: RemoteFeedItemLicensing? = null,
  @SerialName("license_agreement") val licenseAgreement: LicenseAgreement? = null,
  val activation: Activation? = null,
  @SerialName("intellij_platform") val intelliJPlatform: IntelliJPlatformData? = null,
  @SerialName("remote_development") val remoteDevelopment: RemoteDevelopment? = null,
  @SerialName("after_install") val afterInstall: AdditionalInstallAction? = null,
  @SerialName("before_uninstall") val beforeUninstall: AdditionalInstallAction? = null,
  val resharper: ReSharperData? = null,
  @SerialName("whats_new") val whatsNew: WhatsNew? = null,
  @Serializable(with = IsoLocalDateTimeSerializer::class) val released: LocalDateTime? = null,
  @Serializable(with = IsoLocalDateTimeSerializer::class) val expires: LocalDateTime? = null,
  @Serializable(with = IsoLocalDateTimeSerializer::class) val launched: LocalDateTime? = null,
  @Serializable(with = FeedInterningStringSerializer::class) val icon: String? = null,
  val supersedes: List<Supersedes> = emptyList(),
  val vendor: Vendor? = null,
  val languages: List<SupportedLanguage> = emptyList(),
  @Serializable(with = FeedInterningStringSerializer::class) val description: String = "",
  @SerialName("order_value") val orderValue: Int = Int.MAX_VALUE,
  @SerialName("home_url") @Serializable(with = FeedInterningStringSerializer::class) val homeUrl: String? = null,
  @SerialName("free_for_non_commercial_use") val freeForNonCommercialUse: Boolean = false,
  @SerialName("product_overview") val productOverview: ProductOverview? = null,
  val uninstall: UninstallOptions? = null,
  val deprecated: Boolean = false,
) {
  // Recomputed on every read from a string template, so an entry named "Editor" with version "1.0"
  // gives "Editor 1.0 (", then the build's toString, then ")".
  val presentableFullNameAndVersionAndBuild: String
    get() = "$name $version ($build)"
}

/**
 * A tool that this one replaces.
 */
@Serializable
data class Supersedes(@SerialName("application_id") val id: ApplicationType)
