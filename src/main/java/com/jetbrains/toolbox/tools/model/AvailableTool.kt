package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.feed.Activation
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.IntelliJToolProperties
import com.jetbrains.toolbox.feed.LicenseAgreement
import com.jetbrains.toolbox.feed.ProductOverview
import com.jetbrains.toolbox.feed.Supersedes
import com.jetbrains.toolbox.feed.SupportedLanguage
import com.jetbrains.toolbox.feed.UninstallOptions
import com.jetbrains.toolbox.feed.Vendor
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.serializers.LocalDateTimeIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * The facts of an available tool that all its versions and builds share.
 */
@Serializable
data class AvailableTool(
  val applicationType: ApplicationType,
  val name: String,
  val supersedes: List<Supersedes> = emptyList(),
  val vendor: Vendor? = null,
  val description: String = "",
  val orderValue: Int = Int.MAX_VALUE,
  @Serializable(with = LocalDateTimeIso8601Serializer::class)
  val launched: LocalDateTime? = null,
  val homeUrl: String? = null,
  val activation: Activation? = null,
  val languages: List<SupportedLanguage> = emptyList(),
  val licenseAgreement: LicenseAgreement? = null,
  val freeForNonCommercialUse: Boolean = false,
  val productOverview: ProductOverview? = null,
  val intelliJProperties: IntelliJToolProperties? = null,
  val uninstall: UninstallOptions? = null,
  val deprecated: Boolean = false,
)
