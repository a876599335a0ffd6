/*
 * Talks to a marketplace server over GraphQL to list plugins and their compatible updates, caches
 * plugin icons, and downloads and verifies plugin archives. Every query goes through
 * executeGraphQlQuery. Its decoded result is then reduced to one entry per xmlId, keeping the
 * highest id. Listings then fetch icons in parallel, while updates are also filtered against the
 * app's compatible version range. The queries and that filter both use the range as Longs packed
 * by convertSemverToLong in the companion. A download is held in memory and passed through
 * checkPluginSignature, and it is written to the download directory only once the signature is
 * accepted.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.gateway.MarketplaceException

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.gateway.MarketplaceInstance
import com.jetbrains.toolbox.gateway.MarketplacePluginDto
import com.jetbrains.toolbox.gateway.MarketplacePluginIcons
import com.jetbrains.toolbox.gateway.MarketplacePluginUpdate
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.gateway.maximumCompatibleVersion
import com.jetbrains.toolbox.gateway.minimumCompatibleVersion
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.session
import com.jetbrains.toolbox.platform.image.ImageId
import com.jetbrains.toolbox.tools.image.ImageManager

import java.io.ByteArrayInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.file.Files
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromStream

import okio.FileSystem
import okio.Path

import org.jetbrains.zip.signer.datasource.ByteBufferDataSource
import org.jetbrains.zip.signer.verifier.InvalidSignatureResult
import org.jetbrains.zip.signer.verifier.MissingSignatureResult
import org.jetbrains.zip.signer.verifier.SuccessfulVerificationResult
import org.jetbrains.zip.signer.verifier.ZipVerifier
import com.jetbrains.toolbox.network.CertificateManager
import java.security.KeyStore
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import org.tinylog.kotlin.Logger

class MarketplacePluginFetcher(
    private val downloadManager: BasicDownloadManager,
    private val wellKnownPaths: WellKnownPaths,
    private val imageManager: ImageManager,
    private val fileSystem: FileSystem,
    private val certificateManager: CertificateManager,
) {

  /**
   * ignoreUnknownKeys lets responses carry fields the DTOs don't declare without failing decoding.
   * The same instance decodes the raw response and the nested data elements.
   */
  val json = Json {
    ignoreUnknownKeys = true
  }

  /**
   * Icons are cached here as "<numeric id>-<theme>.svg", so each plugin and theme reuses or
   * overwrites one file.
   */
  private val pluginIconsFolder = wellKnownPaths.toolboxCacheLocation.resolve("plugin-icons")

  /**
   * Posts the query as a JSON body {"query": ...} to the instance's search URL, sending
   * queryMarker as the QueryMarker header. Only a Downloaded result is decoded. Any other outcome,
   * and any decoding failure, is logged and turned into an IOException, so callers get either a
   * parsed response or an exception.
   */
  suspend fun executeGraphQlQuery(marketplaceInstance: MarketplaceInstance, query: String, queryMarker: String): GraphQLResponse {
    // Newlines are dropped so the multi-line query fits on one log line.
    Logger.debug { "Executing GraphQL query: ${query.replace("\n", "")}" }
    val downloadResult =
        downloadManager.createSession().post(
            marketplaceInstance.searchUrl,
            buildJsonObject {
              put("query", JsonPrimitive(query))
            },
            mapOf(
                "Content-Type" to "application/json",
                "Accept" to "application/json",
                "QueryMarker" to queryMarker
            ))

    // first is the download outcome and second the response body. The let block runs only for
    // Downloaded and leaves null for every other outcome, which the check below turns into an
    // exception.
    val downloadedBytes = (downloadResult.first as? DownloadResult.Downloaded)?.let {
      try {
        Logger.debug { "GraphQL query response: ${downloadResult.second.decodeToString()}" }
        json.decodeFromStream(GraphQLResponse.serializer(), ByteArrayInputStream(downloadResult.second))
      } catch (e: Exception) {
        val message = "Unexpected error while decoding GraphQL query result: ${downloadResult.first}"
        Logger.error(e, message)
        throw IOException(message, e)
      }
    }

    if (downloadedBytes != null) {
      return downloadedBytes
    } else {
      val message = "Unexpected error while executing GraphQL query: ${downloadResult.first}"
      Logger.error(message)
      throw IOException(message)
    }
  }

  /**
   * Fetching plugins for all products with the toolbox compatibility flag enabled.
   */
  suspend fun fetchPlugins(marketplaceInstance: MarketplaceInstance,
                           coroutineScope: CoroutineScope, offset: Int = 0, limit: Int = 20): MarketplacePluginsWithCount {
    // limit, offset and the compatibility range are spliced into the query text. The page size is
    // whatever the caller passed (20 by default), while total is the server's count across all
    // pages.
    val plugins = executeGraphQlQuery(marketplaceInstance, """
      query {
        plugins(search: {
          filters: [
            {field:"family", value:"toolbox"}
          ]
          compatibility:{
            range:{
              lte: $maximumCompatibleVersionLong
              gte: $minimumCompatibleVersionLong
            }
          }
          max: $limit
          offset:$offset
          sortBy: RELEVANCE
        }) {
          total
          plugins {
            id
            xmlId
            name
            description
            family
            icon
            compatibility {
              ranges {
                gte
                lte
              }
            }
            lastUpdateDate
          }
        }
      }
    """.trimIndent(), "plugins")

    val result = try {
      // A missing "plugins" key makes !! throw, which is caught here like any decoding failure and
      // rethrown as IOException.
      filterByXmlId(json.decodeFromJsonElement(MarketplacePluginsWithCountDto.serializer(), plugins.data["plugins"]!!))
    } catch (e: Exception) {
      Logger.error(e, "Failed to decode GraphQL response")
      throw IOException("Failed to decode GraphQL response", e)
    }

    // Icons are optional. Any failure here leaves the map null, and every plugin is returned
    // without icons instead of the listing failing.
    val icons = try {
      fetchIcons(marketplaceInstance, result.plugins, coroutineScope)
    } catch (e: Exception) {
      Logger.error(e, "Failed to fetch plugin icons")
      null
    }
    // A plugin whose own icon failed is absent from the map and gets null.
    return MarketplacePluginsWithCount(result.total, result.plugins.map { it.toMarketplacePlugin(icons?.get(it.xmlId)) })
  }

  /**
   * Keeps only the entry with the highest id for every xmlId that occurs more than once.
   */
  private fun filterByXmlId(dto: MarketplacePluginsWithCountDto): MarketplacePluginsWithCountDto {
    // Example: entries (xmlId A, id 5), (A, id 7) and (B, id 3) form one duplicate group for A. Id
    // 5 is dropped, and ids 7 and 3 are kept in their original order.
    val groupedByXmlId = dto.plugins.groupBy { it.xmlId }
    val duplicates = groupedByXmlId.filter { it.value.size > 1 }

    if (duplicates.isEmpty()) {
      return dto
    }
    Logger.warn { "Found ${duplicates.size} duplicates in Marketplace: ${duplicates.keys}" }
    // An entry whose xmlId has no duplicate group gets null from the lookup and is always kept.
    val newPlugins = dto.plugins.filter { plugin ->
      duplicates[plugin.xmlId]?.maxBy { it.id } == null || duplicates[plugin.xmlId]?.maxBy { it.id } == plugin
    }
    Logger.warn { "Result after deduplication: $newPlugins" }
    // When duplicates are removed, the server's total is kept rather than the size of the
    // deduplicated list.
    return MarketplacePluginsWithCountDto(dto.total, newPlugins)
  }

  /**
   * Applies the same deduplication to updates, keeping the highest id per xmlId. Unlike the plugin
   * variant, the returned total is the size of the reduced list.
   */
  private fun filterByXmlId(dto: MarketplaceUpdatesWithCountDto): MarketplaceUpdatesWithCountDto {
    val groupedByXmlId = dto.updates.groupBy { it.xmlId }
    val duplicates = groupedByXmlId.filter { it.value.size > 1 }

    if (duplicates.isEmpty()) {
      return dto
    }
    Logger.warn { "Found ${duplicates.size} duplicates in Marketplace: ${duplicates.keys}" }
    val newPlugins = dto.updates.filter { plugin ->
      duplicates[plugin.xmlId]?.maxBy { it.id } == null || duplicates[plugin.xmlId]?.maxBy { it.id } == plugin
    }
    Logger.warn { "Result after deduplication: $newPlugins" }
    return MarketplaceUpdatesWithCountDto(newPlugins.size, newPlugins)
  }

  /**
   * Launches one download per plugin on a scope whose SupervisorJob is a child of the caller's job
   * and which carries a download session in its context. fetchIcon catches its own exceptions and
   * yields null, so awaitAll collects nulls rather than failures. The resulting map holds only
   * plugins that got an icon.
   */
  private suspend fun fetchIcons(marketplaceInstance: MarketplaceInstance, plugins: List<MarketplacePluginDto>, parentScope: CoroutineScope):
      Map<PluginId, MarketplacePluginIcons> {
    if (plugins.isEmpty()) return emptyMap()

    Logger.info { "Fetching icons for plugins: [${plugins.joinToString { it.xmlId.id }}]" }
    val icons = mutableListOf<Deferred<Pair<PluginId, MarketplacePluginIcons>?>>()
    val supervisorJob = SupervisorJob(parentScope.coroutineContext[Job]) + Dispatchers.IO
    val myCoroutineScope = CoroutineScope(supervisorJob + downloadManager.createSession())
    plugins.forEach { plugin ->
      icons.add(
        myCoroutineScope.async {
          val lightIconFile = fetchIcon(marketplaceInstance, plugin, IconTheme.DEFAULT)
          if (lightIconFile == null) {
            null
          } else {
            plugin.xmlId to MarketplacePluginIcons(lightIconFile, lightIconFile)
          }
        }
      )
    }
    val result = icons.awaitAll().filterNotNull().toMap()
    // A SupervisorJob does not complete when its children finish, so it is cancelled here.
    // Otherwise it would stay active as a child of the caller's job.
    myCoroutineScope.coroutineContext[Job]!!.cancelAndJoin()
    Logger.info { "Fetched icons for plugins: [${result.keys}]" }
    return result
  }

  /**
   * Returns the image id of the converted icon. It returns null when the plugin has no icon path
   * or when the download or conversion fails. Failures are logged as warnings and never thrown.
   */
  private suspend fun fetchIcon(
      marketplaceInstance: MarketplaceInstance, plugin: MarketplacePluginDto, iconTheme: IconTheme): ImageId? {
    val pluginId = plugin.id
    // A plugin without an icon has none to fetch (its URL would end in "null").
    val icon = plugin.icon ?: return null
    try {
      Files.createDirectories(pluginIconsFolder.toNioPath())
      // Example: a plugin with id 42 and the DEFAULT theme is stored as "42-DEFAULT.svg".
      val dest = pluginIconsFolder.resolve("$pluginId-${iconTheme.name}.svg")
      Logger.info { "Downloading icon $iconTheme for plugin $pluginId" }
      // The icon field is a path appended to the instance URL after trailing whitespace is
      // trimmed.
      val downloadResult = downloadManager.fileDownloader.getFile(
          marketplaceInstance.url.trimEnd() + icon,
          dest,
          -1, ActionProgress(123145, notr("")), null,
          true
      )
      // NotModified still converts the file already at dest, so a cached icon is reused.
      if (downloadResult is DownloadResult.Downloaded || downloadResult is DownloadResult.NotModified) {
        Logger.info { "Downloaded icon $iconTheme for plugin $pluginId. is modified: ${downloadResult is DownloadResult.Downloaded}" }
        return imageManager.convert(dest, false)
      } else {
        // Thrown only to reach the catch below, which logs it and falls through to null.
        throw IllegalArgumentException("Failed to download icon $iconTheme for plugin $pluginId: $downloadResult")
      }
    } catch (e: Exception) {
      Logger.warn(e, "Failed to download icon $iconTheme for plugin $pluginId")
    }
    return null
  }

  /**
   * Requests compatible updates for the given plugin ids. An empty list returns an empty result
   * without sending any request. Otherwise the ids are deduplicated, quoted and joined, so ids a
   * and b become "a","b" in the filter.
   */
  internal suspend fun fetchUpdates(marketplaceInstance: MarketplaceInstance, marketplacePluginsXmlId: List<PluginId>): MarketplaceUpdatesWithCountDto {
    if (marketplacePluginsXmlId.isEmpty()) return MarketplaceUpdatesWithCountDto(0, listOf())

    val idsString = marketplacePluginsXmlId.toSet().joinToString(",") { "\"${it.id}\"" }
    // The query sets max: 20 no matter how many ids are asked for.
    val updates = executeGraphQlQuery(marketplaceInstance, """
      query {
        updates(search: {
          filters: [
            {field:"family", value:"toolbox"}
            {field:"xmlId", value:[$idsString]}
          ]
          compatibility:{
            range:{
              lte: $maximumCompatibleVersionLong
              gte: $minimumCompatibleVersionLong
            }
          }
          collapseField: PLUGIN_ID
          max: 20
        }) {
          total
          updates {
            id
            xmlId
            pluginId
            version
            compatibility {
              gte
              lte
            }
            fields
            channel
            products
            family
            cdate
            size
          }
        }
      }
    """.trimIndent(), "updates"
    )

    val result = try {
      json.decodeFromJsonElement(MarketplaceUpdatesWithCountDto.serializer(), updates.data["updates"]!!)
    } catch (e: Exception) {
      Logger.error(e, "Failed to decode GraphQL response")
      throw IOException("Failed to decode GraphQL response", e)
    }

    // Deduplication runs before the compatibility check. If the highest-id update for an xmlId is
    // incompatible, no lower-id update for that xmlId takes its place.
    val filteredUpdates = filterByXmlId(result).updates.filter { isUpdateCompatible(it) }
    // result.total is the server's count, not the size of filteredUpdates.
    return MarketplaceUpdatesWithCountDto(result.total, filteredUpdates)
  }

  /**
   * An update is rejected only when a bound it declares falls outside the app's range: gte below
   * the minimum, or lte above the maximum. Missing compatibility or a missing bound is logged and
   * accepted. A range lying fully inside the app's range passes, while one reaching past either
   * edge fails even if it overlaps.
   */
  private fun isUpdateCompatible(update: MarketplacePluginUpdateDto): Boolean {
    val compat = update.compatibility
    val updateReadable = "${update.xmlId}:${update.version}"
    if (compat == null) {
      Logger.warn { "Compatibility is null for plugin ${update.xmlId}" }
    } else {
      if (compat.gte == null) {
        Logger.warn { "Plugin $updateReadable has no gte version" }
      } else if (compat.gte < minimumCompatibleVersionLong) {
        Logger.warn { "Plugin $updateReadable has gte version ${compat.gte} which is less than minimum compatible version $minimumCompatibleVersionLong" }
        return false
      }
      if (compat.lte == null) {
        Logger.warn { "Plugin $updateReadable has no lte version" }
      } else if (compat.lte > maximumCompatibleVersionLong) {
        Logger.warn { "Plugin $updateReadable has lte version ${compat.lte} which is greater than maximum compatible version $maximumCompatibleVersionLong" }
        return false
      }
    }
    return true
  }

  /**
   * Downloads the update archive into memory and turns each unsuccessful outcome into a specific
   * MarketplaceExceptionFactory exception. It rejects an empty body and verifies the signature.
   * Only after that does it write the bytes to a file in the download directory and return that
   * path.
   */
  suspend fun downloadPlugin(marketplaceInstance: MarketplaceInstance, marketplacePluginUpdate: MarketplacePluginUpdate,
                             progressBar: ActionProgress): Path {
    val pluginMoniker = "${marketplacePluginUpdate.pluginId} ${marketplacePluginUpdate.version}"
    val pluginLogMoniker = "${marketplacePluginUpdate.xmlId}:${marketplacePluginUpdate.version} (updateId: ${marketplacePluginUpdate.id})"
    Logger.info { "Going to download plugin: $pluginLogMoniker" }

    progressBar.update(trl("Downloading…"))
    // The request names the plugin by its pluginId and the exact update by its id.
    val downloadUrl = "${marketplaceInstance.downloadUrl}?pluginId=${marketplacePluginUpdate.pluginId}&updateId=${marketplacePluginUpdate.id}&family=toolbox"
    // Including the update id and version gives different updates of one plugin distinct file
    // names.
    val tempPluginFileName = "${marketplacePluginUpdate.xmlId}-${marketplacePluginUpdate.id}-${marketplacePluginUpdate.version}.zip"
    val tempPluginFile = downloadManager.downloadDirectory.resolve(tempPluginFileName)
    fileSystem.createDirectories(tempPluginFile.parent!!)
    // The session is installed in the coroutine context so that getAsync can be reached through
    // coroutineContext.session. The block yields the bytes only when the outcome is successful.
    val pluginZipBytes = withContext(downloadManager.createSession()) {
      val (downloadResult, bytes) = coroutineContext.session.getAsync(
          downloadUrl, -1, progressBar, null, false)

      // This when only logs; the exceptions come from the check below.
      when (downloadResult) {
        is DownloadResult.Downloaded -> {
          Logger.info("Toolbox plugin $pluginLogMoniker is downloaded")
        }
        DownloadResult.Cancelled -> Logger.warn("Toolbox plugin $pluginLogMoniker download cancelled")
        is DownloadResult.Failed -> Logger.error("Toolbox plugin $pluginLogMoniker download failed: ${downloadResult.error}")
        is DownloadResult.NotConnected -> Logger.error("Toolbox plugin $pluginLogMoniker download failed, not connected: ${downloadResult.error}")
        DownloadResult.NotModified -> Logger.info("Toolbox plugin $pluginLogMoniker not modified")
      }

      if (!downloadResult.isSuccessful) {
        if (downloadResult is DownloadResult.Cancelled) {
          throw MarketplaceExceptionFactory.createDownloadCancelledException(
              "Plugin download was cancelled: $pluginMoniker"
          )
        } else if (downloadResult is DownloadResult.Failed) {
          // A 404 gets its own not-found exception. Any other code becomes a generic download
          // failure, and a missing code is reported as "unknown".
          when (downloadResult.code) {
            404 -> throw MarketplaceExceptionFactory.createPluginNotFoundException(
                "Plugin $pluginMoniker not found"
            )
          }
          throw MarketplaceExceptionFactory.createDownloadFailedException(
              "Failed to download plugin $pluginMoniker. Error: ${downloadResult.code?.let { "Code $it" } ?: "unknown"}."
          )
        } else if (downloadResult is DownloadResult.NotConnected) {
          throw MarketplaceExceptionFactory.createNetworkException(
              "Failed to download plugin $pluginMoniker due to network issues. Error: ${downloadResult.error}."
          )
        } else {
          throw MarketplaceExceptionFactory.createDownloadFailedException(
              "Failed to download plugin $pluginMoniker"
          )
        }
      }
      bytes
    }
    // A successful result with no bytes is still treated as a failure.
    if (pluginZipBytes.isEmpty()) {
      Logger.warn("Downloaded plugin $pluginLogMoniker is empty")
      throw MarketplaceExceptionFactory.createDownloadFailedException(
          "Failed to download plugin $pluginMoniker. Plugin file is empty."
      )
    }
    Logger.info { "Downloaded plugin: $pluginLogMoniker" }

    // Any failure from verification is logged and rethrown unchanged, so nothing is written to
    // disk for a rejected archive.
    try {
      // The signature check works on its own copy of the downloaded bytes
      checkPluginSignature(progressBar, pluginZipBytes.clone(), pluginMoniker, pluginLogMoniker)
      Logger.info { "Successfully downloaded and verified $pluginLogMoniker" }
    } catch (e: Throwable) {
      Logger.error(e, "Failed to download or verify plugin: $pluginLogMoniker")
      throw e
    }

    // The file is deleted first because write with mustCreate = true fails when the file already
    // exists.
    if (fileSystem.exists(tempPluginFile)) {
      Logger.warn {"Plugin $pluginLogMoniker is already downloaded to $tempPluginFile, deleting it first"}
      fileSystem.delete(tempPluginFile)
    }
    fileSystem.write(tempPluginFile, mustCreate = true) {
      write(pluginZipBytes)
    }
    return tempPluginFile
  }

  /**
   * PEM text of the CA certificate that signatures are checked against. It must stay declared
   * before x509marketplaceCA, because properties are initialized in declaration order.
   */
  private val marketplaceCA = """
-----BEGIN CERTIFICATE-----
MIIF3TCCA8WgAwIBAgIUU8ghmm9zFBU6jXl3hveUCGOwrr0wDQYJKoZIhvcNAQEL
BQAwdTELMAkGA1UEBhMCQ1oxDjAMBgNVBAgTBU51c2xlMQ8wDQYDVQQHEwZQcmFn
dWUxDjAMBgNVBBETBTE0MDAwMRkwFwYDVQQKExBKZXRCcmFpbnMgcy5yLm8uMRow
GAYDVQQDExFKZXRCcmFpbnMgQ0EgMjIwMDAgFw0xOTA4MzAxNjAxNDZaGA8yMjAw
MDUxMzE2MDIxNFowdTELMAkGA1UEBhMCQ1oxDjAMBgNVBAgTBU51c2xlMQ8wDQYD
VQQHEwZQcmFndWUxDjAMBgNVBBETBTE0MDAwMRkwFwYDVQQKExBKZXRCcmFpbnMg
cy5yLm8uMRowGAYDVQQDExFKZXRCcmFpbnMgQ0EgMjIwMDCCAiIwDQYJKoZIhvcN
AQEBBQADggIPADCCAgoCggIBAKsleR/zZxeLaI1RbTq8/tu6nAHAUlXutnMLfoFG
dyrn3IjH7tNtsmzydc03k9Q1JSbSqWsSVW8O/kr+AcwpB9zJB3ujViweN9tzROjt
v09gH2U+R8imPMqJtyyRJPLb8BPBHK2fxn1hhSAMxWFPhSbtoo2I8KNE6TLT1uhM
/6jBtXHZUYX4Wt2JpyHqL/5nhLtvg/8T50YIyFvZ9TLjAlOxfAv+QuplpAlEbglW
McUIgkV6Wd7vxmCum7cvvh47E8sMHZGLxDHzdmE2dvrCiMbdf3SZ2fI0jr1ZSPhw
DjTwnq2AnC0MbMPMWUjZ+nW9cfufpUV8utDKxohPIYlCroP1ymi8eBna1S/ECY2F
1VX5/RY8KZ9zQoAD07bV/gOP754zNZOKn9BQ3bIfPUG2VgpvEXGCC5dl82tCQHwu
fhH2Xn7eTUYdYDvzQoZygVlF2CqlPdo4jKibY8vDyvbeeOcuUSXFXDXuei/8ZyKk
KklMHlCCfAEiUzNXQ3aopdTVKzOeAzSWHZvGIv+REu+4AeJafL7vrccT1bF8i3mi
LZD9VQHmYLrUTR78aA/5SCHHEgNz48lGxTzbycRy7f1QJknTZGsunskRoTZkc4QD
raF3o785aV1D4KsBBFTC5bOxa1MvfmZQZDWz7zWLhA4OvIGxmKlk/sjpnUlhlnsx
CNKBAgMBAAGjYzBhMA4GA1UdDwEB/wQEAwIBBjAPBgNVHRMBAf8EBTADAQH/MB0G
A1UdDgQWBBRuXbVTVwWwNbG6vr79jqfZ9b2qJjAfBgNVHSMEGDAWgBRuXbVTVwWw
NbG6vr79jqfZ9b2qJjANBgkqhkiG9w0BAQsFAAOCAgEAR/vl7PRgGyYD8I0PUEAs
hEBjmNOoXaTIthl1to9R9DrM8e/ngNdtNMslZiA1hffwbR4XRvrl6dqHkBRnHyTF
qLuGnlbwlwR9bF4Ax51YhIyjJE5G53P37Hwwgulv2jaOesCGtr/fpAJWJ78/M/fE
g0ZwDr/mdxB9an59aLvSnyO0KT4SyCGLYQ7JObnjAB+MoaGAa/3td+Shp/BZanf5
vkRdwy9X7Gw2zTazaOmjY0z47ATyCImn18EXAz9sdcRaNn/GcYJj+bNz6q6wPJZ+
2903u/KAGZMJdNdVdHOMJgwW46qbBLc1mIL8DHYX+9lsHZbJknCsQ7gjfyj0PNVZ
BNjaiAFs91qxeguAdmr/EUHfVNehp64mDttYSekGOUUXvyDPVJFsnboHs5FPQs9j
3MmBiF8RkyaAiM7FDJsHNadlC7eV6CGYGr+FFsKaMFS4DxwSjGS6wvsIAazs7/Sf
v9LPoETXLokJEezPy4PHuKNlhbT9BPzdC5GB3HXsSNTmJQAXDRj/rBNwo5g/3F3i
Rooo5smsDev43O4Nqkdp3v4aiF+JOgGSufICRhVJZrFip3ZhM2tKD5wVBhiq/gFt
4xsgY/vJtLLg2Lg/yfYQKUnpkO5G+oaJuqw2g/zjsIEUhcOtpMuRip8wk/LbLQcX
Yntw4xiTLPA7QQVFZ9rLa0g=
-----END CERTIFICATE-----
""".trimIndent()

  /**
   * Parsed once per instance during construction, so malformed PEM text would make the constructor
   * throw.
   */
  val x509marketplaceCA: X509Certificate =
      CertificateFactory.getInstance("X.509").generateCertificate(
          ByteArrayInputStream(marketplaceCA.toByteArray())
      ) as X509Certificate

  /**
   * Versions are packed into a Long with patch in the low 20 bits, minor in the 13 bits above it,
   * and major from bit 33 up. Comparing packed values therefore matches comparing major, then
   * minor, then patch.
   */
  companion object {
    private const val VERSION_PATCH_LENGTH = 20 //must be int to handle shifts.
    private const val VERSION_MINOR_LENGTH = 13
    private const val VERSION_MAJOR_PART_MAX_VALUE = 7449
    /**
     * 8191 and 1048575 are the largest values that fit in 13 and 20 bits, which keeps minor and
     * patch from spilling into the next field.
     */
    private const val VERSION_MINOR_PART_MAX_VALUE = 8191
    private const val VERSION_PATCH_PART_MAX_VALUE = 1048575

    /**
     * Requires exactly three components, each non-negative and within its limit. A non-numeric
     * component, other than a SNAPSHOT patch, makes toLong throw NumberFormatException. Example:
     * 1.2.3 gives (1 shl 33) + (2 shl 20) + 3 = 8589934592 + 2097152 + 3 = 8592031747.
     */
    fun convertSemverToLong(buildNumber: BuildNumber): Long {
      require(buildNumber.components.size == 3) {
        "Build number must have 3 components"
      }
      return with(buildNumber.components) {
        val major = this[0].toLong()
        require(major <= VERSION_MAJOR_PART_MAX_VALUE) {
          "Major version must be less or equal to $VERSION_MAJOR_PART_MAX_VALUE"
        }
        require(major >= 0) {
          "Major version must be more or equal to 0"
        }
        val minor = this[1].toLong()
        require(minor <= VERSION_MINOR_PART_MAX_VALUE) {
          "Minor version must be less or equal to $VERSION_MINOR_PART_MAX_VALUE"
        }
        require(minor >= 0) {
          "Minor version must be more or equal to 0"
        }
        // A SNAPSHOT patch counts as 999999. That is within the 20-bit limit and sorts above
        // smaller numeric patches of the same major and minor.
        val patch = this[2].let { if (it == "SNAPSHOT") 999999L else it.toLong() }
        require(patch <= VERSION_PATCH_PART_MAX_VALUE) {
          "Patch version must be less or equal to $VERSION_PATCH_PART_MAX_VALUE"
        }
        require(patch >= 0) {
          "Patch version must be more or equal to 0"
        }

        (major shl (VERSION_MINOR_LENGTH + VERSION_PATCH_LENGTH)) + (minor shl VERSION_PATCH_LENGTH) + patch
      }
    }

    /**
     * Computed when the companion initializes. If either bound version fails the checks above, the
     * class cannot be initialized at all.
     */
    private val maximumCompatibleVersionLong = convertSemverToLong(maximumCompatibleVersion)
    private val minimumCompatibleVersionLong = convertSemverToLong(minimumCompatibleVersion)
  }

  /**
   * A signature whose chain the user's certificates trust (those the user accepted or keeps in the
   * keystore of the network settings) counts too; the JDK's authorities alone don't.
   */
  private fun isSignedByTrustedCertificate(result: SuccessfulVerificationResult): Boolean =
      result.certificateChains.any { chain ->
        val trusted = { manager: X509TrustManager -> runCatching { manager.checkServerTrusted(chain.toTypedArray(), "UNKNOWN") }.isSuccess }
        // runCatching turns any rejection by a trust manager into false, and "UNKNOWN" is passed
        // as the auth type. A chain counts only when the JDK manager rejects it and the current
        // context's manager accepts it. A chain the JDK already trusts is therefore not accepted
        // through this path.
        !trusted(jdkTrustManager) && trusted(certificateManager.currentContext().trustManager)
      }

  /**
   * Initializing with a null KeyStore makes the factory use the JDK's default trust store. The
   * first X509TrustManager it offers is kept for the object's lifetime.
   */
  private val jdkTrustManager: X509TrustManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
      .apply { init(null as KeyStore?) }.trustManagers.filterIsInstance<X509TrustManager>().first()

  /**
   * Returns normally only for a SuccessfulVerificationResult whose chain is accepted. Invalid
   * signatures, missing signatures and valid signatures from an untrusted chain all raise a
   * signature exception, so callers treat any exception as rejection.
   */
  fun checkPluginSignature(
      progressBar: ActionProgress,
      pluginZipBytes: ByteArray,
      pluginMoniker: String,
      pluginLogMoniker: String
  ) {
    Logger.info("Verifying signature of plugin $pluginLogMoniker")
    progressBar.update(trl("Verifying…"))

    // ByteBuffer.wrap reads the given array in place, without copying it.
    val zipVerificationResult = ZipVerifier.verify(ByteBufferDataSource(ByteBuffer.wrap(pluginZipBytes)))
    when (zipVerificationResult) {
      is InvalidSignatureResult -> {
        return throw MarketplaceExceptionFactory.createSignatureException(
            "Failed to verify signature of plugin $pluginMoniker: ${zipVerificationResult.errorMessage}"
        )
      }
      MissingSignatureResult -> return throw MarketplaceExceptionFactory.createSignatureException(
          "Failed to verify signature of plugin ${pluginMoniker}: missing signature"
      )
      is SuccessfulVerificationResult -> {
        // A successful verification alone is not enough. The signature must also chain to the
        // embedded CA or to a certificate the app trusts, or the plugin is rejected.
        if (zipVerificationResult.isSignedBy(x509marketplaceCA) || isSignedByTrustedCertificate(zipVerificationResult)) {
          Logger.info("Successfully verified plugin signature of $pluginLogMoniker")
        } else {
          Logger.error("Plugin $pluginLogMoniker is not signed by Marketplace CA")
          return throw MarketplaceExceptionFactory.createSignatureException(
              "Plugin $pluginMoniker is not signed by Marketplace CA"
          )
        }
      }
    }
  }
}
