/*
 * Registers one shared FeedjetManager in a Koin module, built from injected dependencies, and
 * binds it to ProtocolHandler so it can also be resolved through that interface.
 */
package com.jetbrains.toolbox.feedjet

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.feed.ApplicationFeedJSONLoader
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.image.ImageManager
import org.koin.dsl.bind
import org.koin.dsl.module

internal val feedjetModule = module {
  single {
    FeedjetManager(
      get<DownloadManager>(),
      get<Notifications>(),
      get<ApplicationFeedJSONLoader>(),
      get<ImageManager>(),
      get<UIGlobalState>(),
      get<I18n>()
    )
  } bind ProtocolHandler::class
}
