/*
 * Routes "gateway" links to whatever claims their path. Short aliases are first rewritten to
 * plugin ids, then the code tries the unsigned-install path, then the newest matching sign-in,
 * then environment providers matched by id prefix. If nothing claims the link, it waits for the
 * initial plugin load and tries the sign-ins and providers again. Failing that, it offers to
 * install an available plugin whose id starts the path, and after installing it handles the same
 * link again. The sign-in list is public and copy-on-write, so it can change while a link is
 * handled.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.gateway.auth.PluginAuthManagerImpl
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.common.extensions.withPath
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import java.net.URI
import java.net.URLDecoder
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class GatewayProtocolHandler(
    private val environmentManager: DevEnvironmentManager,
    private val pluginManager: PluginManager,
    private val snackbarManager: SnackbarManager,
    private val windowManager: WindowManager,
    private val i18n: I18n,
) : ProtocolHandler {

    /** The plugins' sign-ins, which take the browser's redirects to `/<plugin id>/auth`. */
    val pluginAuthManagers = java.util.concurrent.CopyOnWriteArrayList<PluginAuthManagerImpl<*, *>>()

    /**
     * Maps short link prefixes to plugin ids. For example, "/coder/open" becomes
     * "/com.coder.toolbox/open", and a bare "/coder" becomes "/com.coder.toolbox".
     */
    private val externalPluginAliases: Map<String, String> = mapOf(
        "coder" to "com.coder.toolbox",
        "gitpod" to "io.gitpod.flex.toolbox",
        "some_test_plugin" to "some.test.plugin.id"
    )

    /**
     * Takes every link whose host is gateway, except the exact paths /enable and /disable.
     */
    override fun canHandle(uri: URI): Boolean = uri.host == "gateway" && uri.path != "/enable" && uri.path != "/disable"

    override suspend fun handle(uri: URI) {
        var processedUri = uri
        // Rewrite the first matching alias prefix to the external plugin id
        for ((alias, externalPluginId) in externalPluginAliases) {
            // The slash-or-end check keeps "/coderx" from matching "coder". Because the path
            // starts with the alias, replaceFirst changes only that leading prefix.
            if (processedUri.path.startsWith("/$alias/") || processedUri.path == "/$alias") {
                processedUri = processedUri.withPath(processedUri.path.replaceFirst("/$alias", "/$externalPluginId"))
                break
            }
        }

        // This runs after alias rewriting and before any sign-in or provider lookup.
        if (processedUri.path.startsWith("/installUnsigned")) {
            installUnsigned(processedUri)
            return
        }

        // the latest sign-in of the plugin is the one that waits for this code
        pluginAuthManagers.lastOrNull { it.canHandle(processedUri) }?.let { it.handle(processedUri); return }
        if (handleUrlByProviders(processedUri)) {
            return
        }

        Logger.warn("Cannot find a provider for $processedUri, will try to wait for plugin loading")
        // Sign-ins and providers may only exist once plugins have loaded, so both lookups are
        // repeated after this wait.
        pluginManager.awaitInitialLoading()

        // the latest sign-in of the plugin is the one that waits for this code
        pluginAuthManagers.lastOrNull { it.canHandle(processedUri) }?.let { it.handle(processedUri); return }
        if (handleUrlByProviders(processedUri)) {
            return
        }

        // Reads the current installable list from the flow and picks the first plugin whose xmlId
        // begins the path.
        val plugin = pluginManager.availablePluginsForInstallation.first().firstOrNull { pluginInfo ->
            processedUri.path.startsWith("/${pluginInfo.xmlId}")
        } ?: run {
            Logger.warn("Cannot find a provider for $processedUri, and no plugin is available")
            return
        }

        windowManager.showWindow()

        delay(500)

        val result = snackbarManager.showSnackbar(
            SnackbarInfo(
                i18n.tr("{{pluginName}} plugin is required", "pluginName" to plugin.name),
                i18n.tr("To work with {{pluginName}}, install the plugin", "pluginName" to plugin.name),
                i18n.tr("Install"),
                i18n.tr("Cancel"),
                notificationType = FusEnums.NotificationType.PLUGIN_INSTALL_VIA_LINK,
                id = "install plugin ${plugin.xmlId}"
            )
        )

        // Any result other than the primary "Install" action ends handling without installing.
        if (result != SnackbarResult.PrimaryAction) {
            Logger.info { "User rejected plugin ${plugin.xmlId} installation with $result" }
            return
        }

        Logger.info { "User accepted plugin ${plugin.xmlId} installation" }

        pluginManager.install(plugin.xmlId)
        // Handles the link again from the start. If the new plugin still doesn't claim it, this
        // call can reach the install prompt again.
        handle(processedUri)
    }

    private suspend fun installUnsigned(uri: URI) {
        // Unless the build allows unsigned plugins, these links are only logged.
        if (!Build.allowUnsignedPlugins) {
            Logger.warn("Installing unsigned plugins is disabled")
            return
        }
        val params = uri.parseQuery()
        val file = params["file"]
        if (file == null) {
            Logger.error("Cannot install unsigned plugin: 'file' param is missing in the URI")
            return
        }
        // The value is URL-decoded as UTF-8 and then used as a file path, so file=%2Ftmp%2Fp.zip
        // installs /tmp/p.zip.
        pluginManager.install(URLDecoder.decode(file, "UTF-8").toPath())
    }

    /**
     * Uses the providers' current value and stops at the first one whose id begins the path, so
     * list order decides ties.
     */
    private suspend fun handleUrlByProviders(uri: URI): Boolean {
        environmentManager.providers.value.forEach { provider ->
            if (uri.path.startsWith("/${provider.id.id}")) {
                provider.handleUri(uri)
                return true
            }
        }
        return false
    }
}
