package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.common.extensions.nullIfEmpty
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The quality a feed entry without one is given: the most stable.
 */
val defaultApplicationQuality: ApplicationQuality get() = DefaultApplicationQuality

/**
 * The major version a feed entry without one is given: above every other.
 */
val maxApplicationMajorVersion: ApplicationMajorVersion get() = MaxApplicationMajorVersion

/**
 * Regroups the v1 entries (one per build) into v2 tools: one per application type, its versions
 * by version name in feed order, each with its builds; a build has one distribution, the entry's
 * package. Tool facts come from the tool's first entry. Patches go to their tool.
 */
fun FeedV1.toV2(): FeedV2 {
  val patchesByTool = patches.groupBy { it.applicationType }
  val tools = feedItems.groupBy { it.applicationType }.map { (applicationType, items) ->
    val first = items.first()
    Tool(
      applicationType = applicationType,
      name = first.name,
      icon = first.icon,
      supersedes = first.supersedes,
      vendor = first.vendor,
      description = first.description,
      orderValue = first.orderValue,
      launched = first.launched,
      homeUrl = first.homeUrl,
      activation = first.activation,
      languages = first.languages,
      licenseAgreement = first.licenseAgreement,
      freeForNonCommercialUse = first.freeForNonCommercialUse,
      productOverview = first.productOverview,
      intelliJProperties = first.intelliJPlatform?.let(ToolBuild::toToolProperties),
      uninstall = first.uninstall,
      deprecated = first.deprecated,
      toolVersions = items.groupBy { it.version }.values.mapIndexed { index, versionItems ->
        val version = versionItems.first()
        ToolVersion(
          name = version.version,
          order = index,
          quality = version.quality.orDefault(),
          majorVersion = version.majorVersion.orMax(),
          icon = version.icon?.let(::DataUrl),
          whatsNew = version.whatsNew,
          licensing = version.licensing,
          builds = versionItems.map { it.toBuild() },
        )
      },
      patches = patchesByTool[applicationType].orEmpty().map { it.toPatch() },
    )
  }
  return FeedV2(
    tools = tools.toSet(),
    services = services.toSet(),
    plugins = plugins.toSet(),
    enterprisePluginHashes = enterprisePluginHashes.mapValues { it.value.toSet() },
  )
}

private fun RemoteFeedItem.toBuild() = Build(
  number = build,
  whatsNew = whatsNew,
  released = released,
  expires = expires,
  reSharperData = resharper,
  remoteDevelopment = remoteDevelopment,
  distributions = listOf(
    Distribution(
      platform = ToolPlatform(`package`.os),
      archFilter = ArchFilter(),
      type = `package`.type,
      stripDirectories = `package`.stripDirectories,
      command = `package`.command.nullIfEmpty,
      arguments = `package`.arguments,
      embeddedClient = remoteDevelopment?.embeddedClient,
      downloadUrl = `package`.url,
      downloadSize = `package`.size,
      auth = `package`.auth,
      checksums = `package`.checksums,
      requirements = requirementsAsStrings(),
      dotDesktopExtraEntries = `package`.dotDesktopExtraEntries,
      intelliJProperties = intelliJPlatform?.let(ToolBuild::toBuildProperties),
      postInstall = afterInstall ?: AdditionalInstallAction(),
      preUninstall = beforeUninstall ?: AdditionalInstallAction(),
      iconPath = `package`.iconPath,
    )
  ),
)

/**
 * Throws IllegalArgumentException when a requirement is not an object of strings.
 */
fun RemoteFeedItem.requirementsAsStrings(): Map<String, Map<String, String>> =
  `package`.requirements?.mapValues { entry ->
    entry.value.jsonObject.mapValues { entryValue ->
      if (entryValue.value.jsonPrimitive.isString) entryValue.value.jsonPrimitive.content
      else throw IllegalArgumentException("Failed requirement.")
    }
  } ?: emptyMap()

private fun RemotePatchItem.toPatch() = Patch(
  buildNumberFrom = buildFrom,
  buildNumberTo = buildTo,
  type = type,
  downloadUrl = url,
  downloadSize = size,
  checksums = checksums,
  auth = auth,
  command = command,
  asserts = asserts,
)
