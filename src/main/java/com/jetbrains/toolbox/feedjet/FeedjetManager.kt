/*
 * Handles toolbox feedjet URIs by downloading the feed named in the url query parameter, parsing
 * it, and, if it holds exactly one item, asking the UI to show an install prompt for it. Download
 * and parse failures are logged, and most are also shown as error notifications. After any failure
 * the handler returns without touching UI state. The install prompt replaces only the Normal modal
 * state.
 */
package com.jetbrains.toolbox.feedjet

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.feed.ApplicationFeedJSONLoader
import com.jetbrains.toolbox.feed.defaultApplicationQuality
import com.jetbrains.toolbox.feed.maxApplicationMajorVersion
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.await
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.ToolBuild
import java.net.URI
import okhttp3.Request
import org.tinylog.kotlin.Logger

internal class FeedjetManager(private val downloadManager: DownloadManager,
                              private val notifications: Notifications,
                              private val applicationFeedJSONLoader: ApplicationFeedJSONLoader,
                              private val imageManager: ImageManager,
                              private val uiGlobalState: UIGlobalState,
                              private val i18n: I18n) : ProtocolHandler {

  /**
   * A URI with host toolbox and path /feedjet/x matches; the same path under any other host does
   * not.
   */
  override fun canHandle(uri: URI): Boolean {
    return uri.host == "toolbox" && uri.path.startsWith("/feedjet")
  }

  override suspend fun handle(uri: URI) {
    val query = uri.parseQuery()
    // A URI without a url parameter is ignored without any log or notification.
    val urlAttr = query["url"] ?: return
    Logger.info("Processing feedjet from url $urlAttr")
    val session = downloadManager.createSession()
    val request = Request.Builder().get().url(urlAttr).build()
    val call = session.httpClient.newCall(request)
    call.await().apply {
      if (!isSuccessful) {
        Logger.warn("Unable to download feed from $urlAttr: $message")
        // Proxy authentication failures are only logged, so the user sees no notification for
        // them.
        if (message != "Failed to authenticate with proxy") {
          val errorMessage = i18n.tr("Cannot download package description: {{errorMessage}}", "errorMessage" to message)
          notifications.showErrorMessage(errorMessage)
        }
        // The failed response is closed here because the early return skips the body-reading stage
        // below.
        close()
        return
      }
      Logger.debug("Downloaded feed $urlAttr")
    }.let { response ->
      val feedV1Json = try {
        // The use block closes the body stream after parsing. Any parse exception becomes a
        // notification, while a missing body yields null.
        response.body?.byteStream()?.use { applicationFeedJSONLoader.parse(urlAttr, it) }
      } catch (t: Throwable) {
        Logger.warn(t, "Unable to parse feed from $urlAttr")
        notifications.showErrorMessage(i18n.tr("Cannot read package description"))
        return
      }
      // A missing body is only logged, with no notification.
      if (feedV1Json == null) {
        Logger.warn("Response body is null for $urlAttr")
        return
      }
      val size = feedV1Json.feedItems.size
      Logger.info("Found $size feed items in feedjet $urlAttr")
      feedV1Json.feedItems.forEach { Logger.debug(it.presentableFullNameAndVersionAndBuild) }
      Logger.debug("End of feedjet $urlAttr")
      // Zero items and several items are both rejected, because only a single build can be offered
      // for install.
      if (size != 1) {
        Logger.warn("Expected exactly ONE feed item in feedjet")
        notifications.showErrorMessage(i18n.tr("Wrong feedjet file format, expected exactly one item"))
        return
      }
      val feedItem = feedV1Json.feedItems.first()
      Logger.info("Asking user permission to install${feedItem.presentableFullNameAndVersionAndBuild}")
      val icon = feedItem.icon?.let { imageManager.convert(it) }
      val toolBuild = ToolBuild.of(feedItem, icon, defaultApplicationQuality, maxApplicationMajorVersion)
      // If another modal is already open, the state is returned unchanged, so this prompt is
      // dropped rather than queued.
      uiGlobalState.updateState { currentModalState ->
        if (currentModalState is UIModalState.Normal) UIModalState.FeedjetItem(toolBuild) else currentModalState
      }
    }
  }
}
