/*
 * Opens links whose host is "fleet" and whose query carries a version, in a matching Fleet build.
 * handle first waits for any install of that build already in progress, then looks the build up
 * again and accepts it only when its channel is Idle. Otherwise tryInstall installs the build and
 * waits, or else shows an error or opens a web page. startFleetIfRequired hands the link to a
 * running Fleet through FleetStatusManager and launches the channel only when that fails.
 */
package com.jetbrains.toolbox.fleet

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import org.tinylog.kotlin.Logger
import java.net.URI

internal class FleetProtocolHandler(
    private val toolLauncher: ToolLauncher,
    private val toolCounterpartManager: ToolCounterpartManager,
    private val fleetManager: FleetManager,
    private val fleetStatusManager: FleetStatusManager,
    private val notifications: Notifications,
    private val windowManager: WindowManager,
    private val urlHandler: UrlHandler,
    private val i18n: I18n,
) : ProtocolHandler {

    /**
     * Only a "fleet" host with a non-null version parameter is accepted, yet handle still checks
     * for a missing version.
     */
    override fun canHandle(uri: URI): Boolean {
        if (uri.host != "fleet") return false

        val map = uri.parseQuery()
        return map["version"] != null
    }

    override suspend fun handle(uri: URI) {
        val x = uri.parseQuery()["version"]
        val version = x?.let { BuildNumber(it) }
        if (version == null) {
            Logger.info("Fleet build number is not present in the link, can't start Fleet")
            return
        }

        val fleetVersion = ToolCounterpart.Fleet(version)
        val exists = toolCounterpartManager.findTool(fleetVersion)
        // The in-progress check runs only when no tool is registered for the build; waiting here
        // lets the second lookup below see the finished channel.
        if (exists == null) {
            val installing = fleetManager.getInstalling(buildNumber = version)
            if (installing != null) {
                // if installing - show the Toolbox window
                windowManager.showWindow()
                // wait for the build to complete, so Fleet is never launched mid-install
                fleetManager.awaitInstall(installing)
            }
        }

        // The lookup is repeated after any wait, and a channel counts only when its model state is
        // ChannelState.Idle. A registered but busy channel gives null and falls through to
        // tryInstall.
        val existing = toolCounterpartManager.findTool(fleetVersion)?.let {
            if (toolCounterpartManager.model.value[it] is ChannelState.Idle) it else null
        }

        Logger.info("Fleet build $version is ${if (existing == null) "not " else ""}found")
        val channelId = existing ?: tryInstall(version)
        channelId?.let {
            startFleetIfRequired(it, uri)
        }
    }

    private suspend fun tryInstall(version: BuildNumber): ChannelId? {
        Logger.info("Fleet build $version is not found, installing")
        val fleetVersion = ToolCounterpart.Fleet(version)
        val item = toolCounterpartManager.getToolBuild(fleetVersion)
        // No build for this version: when no build exists at all, the web page opens; when other
        // local or remote builds exist, an error names the version. Both paths return null, so
        // nothing is launched.
        if (item == null) {
            if (!fleetManager.isAnyBuildExists()) {
                // if no local or remote builds exist - redirect to a webpage on fleet
                urlHandler.openUrl("https://jb.gg/fleet?from=toolbox-link")
                Logger.info("No fleet builds exist locally or remote, version: $version")
                return null
            } else {
                if (fleetManager.isAnyLocalBuildExists()) {
                    Logger.info("Fleet builds were found locally")
                }
                if (fleetManager.isAnyRemoteBuildExists()) {
                    Logger.info("Fleet builds were found in remote feed")
                }

                // if build exists locally or remotely - notify about missing build
                notifications.showErrorMessage(
                    i18n.tr(
                        "Cannot find Fleet {{versionNumber}}",
                        Pair("versionNumber", version.toString())
                    )
                )
                return null
            }
        } else {
            windowManager.showWindow()
        }
        // install yields a pair, and its second element is the channel. Builds other than the
        // requested version are removed right after the install starts.
        val channelId = toolCounterpartManager.install(fleetVersion)?.second
        fleetManager.removeOldBuilds(ignoredBuildNumber = version)
        // wait until install finishes, so the caller launches only an installed build
        return channelId?.takeIf { fleetManager.awaitInstall(it) }
    }

    private suspend fun startFleetIfRequired(channelId: ChannelId, uri: URI) {
        // A true result from openUri means the link is already handled, so no launch follows;
        // otherwise the channel is launched with the full URI string and the launch is awaited.
        if (fleetStatusManager.openUri(uri)) return
        toolLauncher.launchTool(channelId, uri.toString()).await()
    }

}
