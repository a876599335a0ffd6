package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.serializers.LocalDateTimeIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * A tool in the v2 feed: the facts shared by all its builds, its versions and its patches.
 */
@Serializable
data class Tool(
  val applicationType: ApplicationType,
  @Serializable(FeedInterningStringSerializer::class) val name: String,
  @Serializable(FeedInterningStringSerializer::class) val icon: String? = null,
  val supersedes: List<Supersedes> = emptyList(),
  val vendor: Vendor? = null,
  @Serializable(FeedInterningStringSerializer::class) val description: String = "",
  val orderValue: Int = Int.MAX_VALUE,
  @Serializable(with = LocalDateTimeIso8601Serializer::class) val launched: LocalDateTime? = null,
  @Serializable(FeedInterningStringSerializer::class) val homeUrl: String? = null,
  val activation: Activation? = null,
  val languages: List<SupportedLanguage> = emptyList(),
  val licenseAgreement: LicenseAgreement? = null,
  val freeForNonCommercialUse: Boolean = false,
  val productOverview: ProductOverview? = null,
  val intelliJProperties: IntelliJToolProperties? = null,
  val uninstall: UninstallOptions? = null,
  val deprecated: Boolean = false,
  val toolVersions: List<ToolVersion>,
  val patches: List<Patch> = emptyList(),
)
