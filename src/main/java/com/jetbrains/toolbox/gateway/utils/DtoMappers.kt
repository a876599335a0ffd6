/*
 * Converts between local model types and the agent network API DTOs in both directions, and turns
 * a streamed multipart blob back into an InputStream. Outbound mappers hand HTML text to a
 * TextMapper and store the id it returns. Inbound mappers look those ids up in a
 * RemoteDataSnapshot. Enum and sealed-type mappings use exhaustive when expressions, so a new case
 * on either side stops compilation until it is mapped. The blob reader joins a flow collector, a
 * channel and a pipe in two IO coroutines while the caller reads the pipe on its own thread.
 */
package com.jetbrains.toolbox.gateway.utils

import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolBuildDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolDescriptionDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ChangeOptionsStatusDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.FleetStatusDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.FreshnessDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.FreshnessPeriodDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.IntelliJAppModeDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.IntelliJStatusJsonDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.IntelliJStatusProjectDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.MultipartBlobDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.PreInstallCheckResultDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UnattendedHostStatusDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.WhatsNewDto
import com.jetbrains.toolbox.feed.LicenseAgreement
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.fleet.FleetStatus
import com.jetbrains.toolbox.gateway.UnattendedHostStatus
import com.jetbrains.toolbox.i18n.dto.toDto
import com.jetbrains.toolbox.i18n.dto.toLocalizableString
import com.jetbrains.toolbox.intellij.IntelliJStatusJson
import com.jetbrains.toolbox.tools.PreInstallCheckResult
import com.jetbrains.toolbox.tools.model.AvailableToolBuild
import com.jetbrains.toolbox.tools.model.AvailableToolDescription
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.Freshness
import com.jetbrains.toolbox.tools.model.FreshnessPeriod

import java.io.IOException
import java.io.InputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.Base64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch

import org.tinylog.kotlin.Logger

object DtoMappers {
  /**
   * Takes an HTML string and returns the text id a DTO carries in its place; each outbound mapper
   * call with HTML adds one entry.
   */
  interface TextMapper {
    fun add(html: String): DataIdDto.TextIdDto
  }

  interface ImageMapper {
    fun add(encodedData: String): String
  }

  /**
   * These conversions only rewrap the same string value, so an id round-trips unchanged between
   * the local and remote types.
   */
  fun String.toLocal() = ChannelId(this)
  fun String.toRemote() = RemoteChannelId(this)
  fun ChannelId.toRemote() = RemoteChannelId(value)
  fun RemoteChannelId.toLocal() = ChannelId(value)
  /**
   * Without the JvmName these would have the same JVM signature as the extension forms above,
   * which also compile to a static toRemote(ChannelId), and the build would fail.
   */
  @JvmName("toRemoteOf")
  fun toRemote(channelId: ChannelId) = channelId.toRemote()
  @JvmName("toLocalOf")
  fun toLocal(channelId: RemoteChannelId) = channelId.toLocal()

  /**
   * Named arguments copy the ten fields one to one, so a field added to either type must be added
   * to both mappers.
   */
  fun UnattendedHostStatusDto.toUnattendedHostStatus() =
    UnattendedHostStatus(
      appPid = this.appPid,
      appVersion = this.appVersion,
      runtimeVersion = this.runtimeVersion,
      unattendedMode = this.unattendedMode,
      backendUnresponsive = this.backendUnresponsive,
      modalDialogIsOpened = this.modalDialogIsOpened,
      idePath = this.idePath,
      joinLink = this.joinLink,
      httpLink = this.httpLink,
      gatewayLink = this.gatewayLink
    )

  fun UnattendedHostStatus.toDto() =
    UnattendedHostStatusDto(
      appPid = this.appPid,
      appVersion = this.appVersion,
      runtimeVersion = this.runtimeVersion,
      unattendedMode = this.unattendedMode,
      backendUnresponsive = this.backendUnresponsive,
      modalDialogIsOpened = this.modalDialogIsOpened,
      idePath = this.idePath,
      joinLink = this.joinLink,
      httpLink = this.httpLink,
      gatewayLink = this.gatewayLink
    )

  /**
   * Arguments are positional, so their order must match the FleetStatusDto constructor; users are
   * mapped one by one, and an empty list stays empty.
   */
  fun FleetStatus.toDto() =
    FleetStatusDto(
      this.workspaceId,
      this.link,
      this.error,
      this.users.map {
        FleetStatusDto.UserInfoDto(
          it.name,
          it.firstSeenUTC,
          it.lastSeenUTC,
          it.gone
        )
      }
    )

  /**
   * Open projects keep only name and path, and appMode goes through the private mapper below.
   */
  fun IntelliJStatusJson.toDto() =
    IntelliJStatusJsonDto(
      this.appMode.toDto(),
      this.joinLink,
      this.isUserPresent,
      this.secondSinceLastUserActivity,
      this.isBackgroundTaskRunning,
      this.isModalDialogOpen,
      this.isUiThreadResponsive,
      this.pid,
      this.openProjects.map { IntelliJStatusProjectDto(it.name, it.path) },
    )

  private fun IntelliJStatusJson.IntelliJAppMode.toDto() = when (this) {
    IntelliJStatusJson.IntelliJAppMode.Default -> IntelliJAppModeDto.Default
    IntelliJStatusJson.IntelliJAppMode.RemoteDev -> IntelliJAppModeDto.RemoteDev
  }

  /**
   * licenseAgreement and whatsNew stay null when absent; when present, their HTML is registered
   * with textMapper and only the id travels.
   */
  fun AvailableToolBuild.toDto(textMapper: TextMapper) =
    AvailableToolBuildDto(
      buildNumber,
      toolId,
      toolName,
      versionName,
      displayName,
      released,
      licenseAgreement?.let {
        AvailableToolBuildDto.LicenseAgreement(textMapper.add(it.fullHtml), it.required)
      },
      whatsNew?.toDto(textMapper)
    )

  /**
   * A license text id missing from the snapshot becomes an empty string instead of null or an
   * exception.
   */
  fun AvailableToolBuildDto.toAvailableToolBuild(snapshot: RemoteDataSnapshot) =
    AvailableToolBuild(
      buildNumber,
      toolId,
      toolName,
      versionName,
      displayName,
      released,
      licenseAgreement?.let {
        LicenseAgreement(snapshot[it.fullHtml] ?: "", it.required)
      },
      whatsNew?.toWhatsNew(snapshot),
    )

  /**
   * The description is always registered with textMapper, even when it is an empty string.
   */
  fun AvailableToolDescription.toDto(textMapper: TextMapper) =
    AvailableToolDescriptionDto(
      textMapper.add(description),
      homeUrl,
      additionalLinks,
      AvailableToolDescriptionDto.StableVersion(
        stableVersion.name,
        stableVersion.latestBuild
      )
    )

  /**
   * As with licenses, a missing snapshot entry yields an empty description.
   */
  fun AvailableToolDescriptionDto.toAvailableToolDescription(snapshot: RemoteDataSnapshot) =
    AvailableToolDescription(
      snapshot[this.description] ?: "",
      homeUrl,
      additionalLinks,
      AvailableToolDescription.StableVersion(
        stableVersion.name,
        this.stableVersion.latestBuild
      )
    )

  fun WhatsNew.toDto(textMapper: TextMapper) =
    WhatsNewDto(
      this.fullHtml?.let { textMapper.add(it) },
      this.link
    )

  /**
   * The snapshot result is passed without a fallback, so fullHtml can come back null here, unlike
   * the license and description mappers.
   */
  fun WhatsNewDto.toWhatsNew(snapshot: RemoteDataSnapshot) =
    WhatsNew(
      snapshot[this.fullHtml],
      this.link
    )

  /**
   * Cases are matched by name, so the differing branch order in the inverse mapper below has no
   * effect.
   */
  fun FreshnessPeriod.toDto() =
    FreshnessPeriodDto(
      when (this.freshness) {
        Freshness.Unseen -> FreshnessDto.Unseen
        Freshness.Revealed -> FreshnessDto.Revealed
        Freshness.Explored -> FreshnessDto.Explored
        Freshness.Installed -> FreshnessDto.Installed
      },
      this.until
    )

  fun FreshnessPeriodDto.toFreshnessPeriod() =
    FreshnessPeriod(
      when (this.freshness) {
        FreshnessDto.Unseen -> Freshness.Unseen
        FreshnessDto.Explored -> Freshness.Explored
        FreshnessDto.Installed -> Freshness.Installed
        FreshnessDto.Revealed -> Freshness.Revealed
      },
      this.until
    )

  fun ChangeOptions.Status.toChangeOptionsStatusDto() = when (this) {
    ChangeOptions.Status.Ok -> ChangeOptionsStatusDto.Ok
    ChangeOptions.Status.Postponed -> ChangeOptionsStatusDto.Postponed
    ChangeOptions.Status.DirectoryIsNotWritable -> ChangeOptionsStatusDto.DirectoryIsNotWritable
  }

  fun ChangeOptionsStatusDto.toChangeOptionsStatus() = when (this) {
    ChangeOptionsStatusDto.Ok -> ChangeOptions.Status.Ok
    ChangeOptionsStatusDto.Postponed -> ChangeOptions.Status.Postponed
    ChangeOptionsStatusDto.DirectoryIsNotWritable -> ChangeOptions.Status.DirectoryIsNotWritable
  }

  /**
   * Only MayFail and WillFail carry a reason, which is converted with the i18n toDto; WillSucceed
   * maps to a reason-free object.
   */
  fun PreInstallCheckResult.toPreInstallCheckResultDto() = when (this) {
    is PreInstallCheckResult.WillSucceed -> PreInstallCheckResultDto.WillSucceedDto
    is PreInstallCheckResult.MayFail -> PreInstallCheckResultDto.MayFailDto(this.reason.toDto())
    is PreInstallCheckResult.WillFail -> PreInstallCheckResultDto.WillFailDto(this.reason.toDto())
  }

  fun PreInstallCheckResultDto.toPreInstallCheckResult() = when (this) {
    is PreInstallCheckResultDto.WillSucceedDto -> PreInstallCheckResult.WillSucceed
    is PreInstallCheckResultDto.MayFailDto -> PreInstallCheckResult.MayFail(this.reason.toLocalizableString())
    is PreInstallCheckResultDto.WillFailDto -> PreInstallCheckResult.WillFail(this.reason.toLocalizableString())
  }

  /**
   * Pipe capacity in bytes: the writer blocks in write once 4096 unread bytes wait for the reader.
   */
  private const val BUFFER_SIZE = 4096

  // Streams the parts of a multipart blob through a pipe and hands its content type and input side to [block].
  suspend fun Flow<MultipartBlobDto>.withMimeAndInputStream(block: (String, InputStream) -> Unit) {
    // coroutineScope ties both launched jobs to this call, so an exception from block or from a
    // job cancels the other jobs and is rethrown here.
    coroutineScope {
      val pos = PipedOutputStream()
      val pis = PipedInputStream(pos, BUFFER_SIZE)
      try {
        // This collects the flow once just to find BeginDto. The consumer below collects it again,
        // which is why it ignores BeginDto. If the flow ends without a BeginDto, first throws
        // NoSuchElementException.
        val initialMessage = this@withMimeAndInputStream.first { it is MultipartBlobDto.BeginDto }
        val mimeType = (initialMessage as MultipartBlobDto.BeginDto).contentType
        // The channel has default rendezvous capacity, so each send waits until the writer takes
        // the chunk, keeping decoded data in step with the pipe.
        val channel = Channel<ByteArray>()
        val consumerJob = launch(Dispatchers.IO) {
          // takeWhile ends collection on the first EndDto, and collection then reaches the close
          // after the loop.
          this@withMimeAndInputStream
            .takeWhile { it !is MultipartBlobDto.EndDto }
            .collect {
              when (it) {
                is MultipartBlobDto.BeginDto -> {}
                is MultipartBlobDto.PartDto -> {
                  // An invalid base64 payload makes the decoder throw IllegalArgumentException,
                  // which fails this job and so the whole scope.
                  channel.send(Base64.getDecoder().decode(it.base64Content))
                }

                is MultipartBlobDto.ErrorDto -> {
                  // The cause is rethrown from the writer's for loop. It is a RuntimeException,
                  // not an IOException, so the catch there does not absorb it.
                  channel.close(RuntimeException("multipart blob read failed due to: ${it.reason}"))
                }

                is MultipartBlobDto.EndDto -> {
                  channel.close()
                }
              }
            }
          // Closing an already closed channel returns false and keeps the first cause, so this
          // does not mask an ErrorDto failure.
          channel.close()
        }
        val channelJob = launch(Dispatchers.IO) {
          try {
            for (buffer in channel) {
              pos.write(buffer)
            }
            // Closing the output side lets the reader see end of stream after the buffered bytes
            // are consumed.
            pos.flush()
            pos.close()
          } catch (ex: IOException) {
            Logger.info { "Multipart blob transfer ended with ${ex::class.java.simpleName}: ${ex.message}" }
          }
        }
        // block is not suspending and runs on the caller's thread, reading the pipe while the IO
        // jobs fill it.
        block(mimeType, pis)
        // Closing the reader first makes a blocked write fail, so the writer can end. Cancelling
        // both jobs then keeps the scope from waiting for the rest of the flow.
        pis.close()
        consumerJob.cancelAndJoin()
        channelJob.cancelAndJoin()
      } finally {
        // The finally closes both pipe ends even when first or block throws; a second close on
        // these streams does nothing harmful.
        pos.close()
        pis.close()
      }
    }
  }
}
