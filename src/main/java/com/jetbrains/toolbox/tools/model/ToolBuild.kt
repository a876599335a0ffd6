/*
 * Builds the serializable ToolBuild model from a remote feed item by splitting it into tool-level,
 * version-level and build-level parts. The companion's of function copies feed fields into
 * AvailableTool, AvailableVersion and AvailableBuild, fills in defaults where the feed leaves
 * values out, and hands IntelliJ platform data to two converter functions. ToolBuild values are
 * ordered by their major version's order value and then by build id.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.extensions.nullIfEmpty
import com.jetbrains.toolbox.feed.AdditionalInstallAction
import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.feed.FileAssociationsSupport
import com.jetbrains.toolbox.feed.IntelliJBuildProperties
import com.jetbrains.toolbox.feed.IntelliJPlatformData
import com.jetbrains.toolbox.feed.IntelliJToolProperties
import com.jetbrains.toolbox.feed.RemoteFeedItem
import kotlinx.serialization.Serializable
import com.jetbrains.toolbox.feed.requirementsAsStrings
import com.jetbrains.toolbox.platform.image.ImageId
import okio.Path.Companion.toPath

@Serializable
data class ToolBuild(
  val tool: AvailableTool,
  val version: AvailableVersion,
  val build: AvailableBuild,
) : Comparable<ToolBuild> {
  /**
   * For example, tool "Editor", version "1.2" and build id "123" give "Editor 1.2 (123)".
   */
  val displayName get() = "${tool.name} ${version.name} (${build.id})"

  /**
   * compareTo can return zero for two builds that differ under the data-class equals, as long as
   * their major version order and build id match.
   */
  override fun compareTo(other: ToolBuild) = COMPARATOR.compare(this, other)

  companion object {
    // Orders by major version first, then by build.
    private val COMPARATOR: Comparator<ToolBuild> = Comparator.comparingInt<ToolBuild> {
      // Lower order values sort first, and builds within the same major version fall back to the
      // natural ordering of their ids.
      it.version.majorVersion.order
    }.thenComparing { toolBuild: ToolBuild -> toolBuild.build.id }

    // Quality and major version fall back to the caller's values when the feed omits them.
    // whatsNew is copied into both the version and the build. File associations are always an
    // empty set here, whatever the feed says. A missing afterInstall or beforeUninstall becomes a
    // default AdditionalInstallAction. supportsRemoteDevelopment is false unless the feed sets
    // canActAsRemoteHost.
    fun of(
      remoteFeedItem: RemoteFeedItem,
      icon: ImageId?,
      fallbackQuality: ApplicationQuality,
      fallbackMajorVersion: ApplicationMajorVersion,
    ) = ToolBuild(
      tool = AvailableTool(
        applicationType = remoteFeedItem.applicationType,
        name = remoteFeedItem.name,
        supersedes = remoteFeedItem.supersedes,
        vendor = remoteFeedItem.vendor,
        description = remoteFeedItem.description,
        orderValue = remoteFeedItem.orderValue,
        launched = remoteFeedItem.launched,
        homeUrl = remoteFeedItem.homeUrl,
        activation = remoteFeedItem.activation,
        languages = remoteFeedItem.languages,
        licenseAgreement = remoteFeedItem.licenseAgreement,
        freeForNonCommercialUse = remoteFeedItem.freeForNonCommercialUse,
        productOverview = remoteFeedItem.productOverview,
        intelliJProperties = remoteFeedItem.intelliJPlatform?.let(::toToolProperties),
        uninstall = remoteFeedItem.uninstall,
        deprecated = remoteFeedItem.deprecated,
      ),
      version = AvailableVersion(
        name = remoteFeedItem.version,
        quality = remoteFeedItem.quality ?: fallbackQuality,
        majorVersion = remoteFeedItem.majorVersion ?: fallbackMajorVersion,
        icon = icon,
        whatsNew = remoteFeedItem.whatsNew,
        licensing = remoteFeedItem.licensing,
      ),
      build = AvailableBuild(
        id = remoteFeedItem.build,
        whatsNew = remoteFeedItem.whatsNew,
        type = remoteFeedItem.`package`.type,
        stripDirectories = remoteFeedItem.`package`.stripDirectories,
        command = remoteFeedItem.`package`.command.nullIfEmpty?.toPath(),
        embeddedClient = remoteFeedItem.remoteDevelopment?.embeddedClient?.let {
          // An embedded client is created whenever the feed has an embeddedClient entry, even if
          // that entry has no command, in which case its path is null.
          AvailableBuild.EmbeddedClient(it.command?.toPath())
        },
        downloadUrl = remoteFeedItem.`package`.url,
        downloadSize = remoteFeedItem.`package`.size,
        auth = remoteFeedItem.`package`.auth,
        checksums = remoteFeedItem.`package`.checksums,
        arguments = remoteFeedItem.`package`.arguments,
        requirements = remoteFeedItem.requirementsAsStrings(),
        dotDesktopExtraEntries = remoteFeedItem.`package`.dotDesktopExtraEntries,
        supportsRemoteDevelopment = remoteFeedItem.remoteDevelopment?.canActAsRemoteHost ?: false,
        fileAssociationsSupport = FileAssociationsSupport(emptySet()),
        postInstall = remoteFeedItem.afterInstall ?: AdditionalInstallAction(),
        preUninstall = remoteFeedItem.beforeUninstall ?: AdditionalInstallAction(),
        released = remoteFeedItem.released,
        expires = remoteFeedItem.expires,
        intelliJProperties = remoteFeedItem.intelliJPlatform?.let(::toBuildProperties),
        reSharperData = remoteFeedItem.resharper,
        iconPath = remoteFeedItem.`package`.iconPath?.toPath()
      ),
    )

    // showSingleProject is read only from the first config entry and defaults to true when config
    // is empty. Recent-project file names are collected into a set, so duplicates across config
    // entries collapse.
    fun toToolProperties(
      platformData: IntelliJPlatformData,
    ) = IntelliJToolProperties(
      productCode = platformData.productCode,
      shellScriptName = platformData.shellScriptName,
      directoryPatterns = platformData.directoryPatterns.toSet(),
      recentProjectsFilenames = platformData.config.map { it.recentProjectsFilename }.toSet(),
      showSingleProject = platformData.config.firstOrNull()?.showSingleProject ?: true,
      flavors = platformData.flavors,
    )

    // Incompatible VM options are turned into a set, which drops repeated entries.
    fun toBuildProperties(platformData: IntelliJPlatformData) = IntelliJBuildProperties(
      userVmOptions = platformData.userVmOptions,
      incompatibleVmOptions = platformData.incompatibleVmoptions.toSet(),
      defaultConfigDirectories = platformData.defaultConfigDirectories,
      localizationPlugins = platformData.localizationPlugins,
    )
  }

  object Factory
}
