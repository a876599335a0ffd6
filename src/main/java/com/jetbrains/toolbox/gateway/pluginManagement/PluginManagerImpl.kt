/*
 * At start-up, a background coroutine loads the built-ins first and then every plugin folder, all
 * under one mutex, and afterwards lists the marketplace's plugins that are not yet installed.
 * Installing, updating and uninstalling later take the same mutex, so the plugins folder and the
 * providers map are changed by one operation at a time. A loaded plugin is recorded in two places:
 * its provider in the private map, which is used to remove it from the environment manager, and
 * its InstalledPlugin in the published state flow. initialLoading marks the end of start-up, and
 * update checks wait for it.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.gateway.AvailablePlugin
import com.jetbrains.toolbox.gateway.BuiltinPlugin
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.ExtensionJson
import com.jetbrains.toolbox.gateway.InstalledPlugin
import com.jetbrains.toolbox.gateway.MarketplaceInstance
import com.jetbrains.toolbox.gateway.MarketplacePluginUpdate
import com.jetbrains.toolbox.gateway.Meta
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.gateway.PluginsSettingsProvider
import com.jetbrains.toolbox.gateway.maximumCompatibleVersion
import com.jetbrains.toolbox.gateway.minimumCompatibleVersion
import com.jetbrains.toolbox.gateway.readable
import com.jetbrains.toolbox.gateway.wrapper.JavaPluginApiWrapperFactory
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.image.ImageManager
import java.net.URLClassLoader
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/**
 * Keeps the plugins: the built-in ones, and those unpacked in the plugins folder (one folder each,
 * holding `extension.json` and the plugin's jars). Each is loaded with a class loader whose parent
 * is the plugin API's, wrapped, and its provider added to the environment manager. Marketplace
 * archives are fetched (with their signature checked) and unpacked there.
 */
class PluginManagerImpl(
    private val environmentManager: DevEnvironmentManager,
    private val fileSystem: FileSystem,
    private val javaPluginApiWrapperFactory: JavaPluginApiWrapperFactory,
    wellKnownPaths: WellKnownPaths,
    private val statisticsManager: StatisticsManager,
    private val settingsManager: SettingsManager,
    private val toolboxClassLoader: ClassLoader,
    private val marketplacePluginFetcher: MarketplacePluginFetcher,
    private val scope: CoroutineScope,
    private val imageManager: ImageManager,
    private val toolboxSettingsProvider: PluginsSettingsProvider,
    private val snackbarManager: SnackbarManager,
    private val i18n: I18n,
) : PluginManager {
    // `%APPDATA%\JetBrains\Toolbox\plugins` and its counterparts, as WellKnownPaths names them.
    private val pluginsDirectory: Path = wellKnownPaths.configHome.resolve("JetBrains").resolve(wellKnownPaths.toolboxDataLocation.name).resolve("plugins")
    /**
     * Read from the settings on each access, so a change of the plugins source applies at the next
     * fetch.
     */
    private val marketplace: MarketplaceInstance
        get() = MarketplaceInstance.of(settingsManager.settings.value.internal.pluginsSource)
    /**
     * Unknown keys in an extension.json are ignored rather than failing the plugin.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Guards the plugins folder and the providers map, which is a plain mutable map with no
     * locking of its own.
     */
    private val mutex = Mutex()
    /**
     * Completed once, at the end of start-up loading, whether or not loading succeeded.
     */
    private val initialLoading = CompletableDeferred<Unit>()

    private val installed = MutableStateFlow<Map<PluginId, InstalledPlugin>>(emptyMap())
    /**
     * Holds entries only for plugins whose provider was added to the environment manager; unload
     * uses this map to remove the provider again.
     */
    private val providers = mutableMapOf<PluginId, com.jetbrains.toolbox.gateway.DevEnvironmentProvider>()
    private val progress = MutableStateFlow<Map<PluginId, ActionProgress>>(emptyMap())
    private val available = MutableStateFlow<List<AvailablePlugin>>(emptyList())
    private val loading = MutableStateFlow(true)

    override val alreadyInstalledPlugins: StateFlow<Map<PluginId, InstalledPlugin>> = installed
    override val installationProgress: StateFlow<Map<PluginId, ActionProgress>> = progress
    override val availablePluginsForInstallation: Flow<List<AvailablePlugin>> = available
    override val isLoading: StateFlow<Boolean> = loading

    /**
     * A cold flow: each collection waits for start-up loading, then asks the marketplace only
     * about folder-loaded plugins, since the type filter skips built-ins. An update is dropped
     * when its version string equals the installed one, e.g. installed 1.2 and offered "1.2" gives
     * no entry, while offered "1.3" gives one.
     */
    override val availablePluginUpdates: Flow<List<MarketplacePluginUpdate>> = flow {
        initialLoading.await()
        val fromMarketplace = installed.value.values.filterIsInstance<InstalledPlugin.Gateway>()
        emit(
            marketplacePluginFetcher.fetchUpdates(marketplace, fromMarketplace.map { it.xmlId }).updates
                .filter { update -> installed.value[update.xmlId]?.version?.toString() != update.version }
                .map { MarketplacePluginUpdate(it.id, it.xmlId, it.pluginId, it.cdate, it.version) }
        )
    }

    init {
        // Runs on the IO dispatcher because loading reads files and jars.
        scope.launch(Dispatchers.IO) {
            try {
                mutex.withLock {
                    BuiltinPlugins.available.forEach { loadBuiltin(it) }
                    if (fileSystem.exists(pluginsDirectory)) {
                        // A folder named with a leading dot is an unfinished unpack.
                        fileSystem.list(pluginsDirectory).filter { !it.name.startsWith(".") && fileSystem.metadata(it).isDirectory }.forEach { folder ->
                            try {
                                // Each folder is loaded on its own, so one broken plugin is logged
                                // and the others still load.
                                loadFromFolder(folder)
                            } catch (e: Exception) {
                                Logger.error(e, "Couldn't load the plugin in $folder")
                            }
                        }
                    }
                }
                // Fetched outside the lock and after local loading, so that installed ids are
                // known and can be filtered out; a failed fetch leaves the list empty.
                available.value = try {
                    marketplacePluginFetcher.fetchPlugins(marketplace, scope).plugins.filter { it.xmlId !in installed.value }
                } catch (e: Exception) {
                    Logger.warn(e, "Couldn't list the marketplace's plugins")
                    emptyList()
                }
            } finally {
                // Placed in finally so that waiters on initialLoading and on the loading flag are
                // released even when start-up throws.
                loading.value = false
                initialLoading.complete(Unit)
            }
        }
    }

    override fun currentAvailablePluginsForInstallation(): List<AvailablePlugin> = available.value

    override suspend fun awaitInitialLoading() = initialLoading.await()

    override fun get(pluginId: PluginId): InstalledPlugin? = installed.value[pluginId]

    override suspend fun install(pluginId: PluginId) {
        // Installing by id asks the marketplace for updates of that one id and installs the first
        // result; an empty answer means the marketplace does not know the plugin.
        val update = marketplacePluginFetcher.fetchUpdates(marketplace, listOf(pluginId)).updates.firstOrNull()
            ?: throw PluginNotFoundException(pluginId.id)
        installUpdate(MarketplacePluginUpdate(update.id, update.xmlId, update.pluginId, update.cdate, update.version))
    }

    /**
     * An update is the same as an install: the newest marketplace version replaces the loaded copy
     * inside unpackAndLoad.
     */
    override suspend fun update(pluginId: PluginId) = install(pluginId)

    override suspend fun install(path: Path) = withContext(Dispatchers.IO) {
        mutex.withLock { unpackAndLoad(path) }
    }

    override suspend fun uninstall(pluginId: PluginId) = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Only folder-loaded plugins can be removed; a built-in or unknown id returns without
            // doing anything.
            val plugin = installed.value[pluginId] as? InstalledPlugin.Gateway ?: return@withLock
            unload(pluginId)
            // The folder name matches the one unpackAndLoad gives, which is the plugin id.
            fileSystem.deleteRecursively(pluginsDirectory.resolve(pluginId.id))
            Logger.info("Uninstalled plugin ${plugin.readable}")
        }
    }

    private suspend fun installUpdate(update: MarketplacePluginUpdate) {
        // Indeterminate progress keyed by the plugin's xmlId, visible through installationProgress
        // while the download and the unpack run.
        val actionProgress = ActionProgress(progressStatus = trl("Installing…"), determinate = false)
        progress.update { it + (update.xmlId to actionProgress) }
        try {
            val archive = marketplacePluginFetcher.downloadPlugin(marketplace, update, actionProgress)
            // The download runs outside the lock; only unpacking and loading hold it, so a slow
            // download does not block other plugin changes.
            withContext(Dispatchers.IO) { mutex.withLock { unpackAndLoad(archive) } }
            available.update { list -> list.filter { it.xmlId != update.xmlId } }
        } catch (e: Exception) {
            Logger.error(e, "Couldn't install plugin ${update.readable}")
            snackbarManager.showSnackbar(snackbarManager.inAppNotification(i18n.tr("Couldn't install the plugin")))
            // Rethrown after the snackbar so the caller also sees the failure; finally then
            // removes the progress entry.
            throw e
        } finally {
            actionProgress.close()
            progress.update { it - update.xmlId }
        }
    }

    /**
     * Unpacks an archive into a folder of its own, read its extension.json and loads it in place of
     * an older copy.
     */
    private fun unpackAndLoad(archive: Path) {
        // The leading dot makes start-up skip this folder if it is left behind.
        val staging = pluginsDirectory.resolve(".staging-${archive.name}")
        fileSystem.deleteRecursively(staging)
        unzip(fileSystem, archive, staging)
        // The archive may nest the plugin in subfolders; the first extension.json found marks the
        // plugin's root, and that root folder is the one that gets moved.
        val extensionFile = fileSystem.listRecursively(staging).firstOrNull { it.name == EXTENSION_JSON }
            ?: error("The archive $archive holds no $EXTENSION_JSON")
        val extension = readExtension(extensionFile)
        checkCompatible(extension)
        // The final folder is named after the id in extension.json, not after the archive, so a
        // new version lands where the old one was.
        val target = pluginsDirectory.resolve(extension.id.id)
        // The old copy is unloaded before its folder is deleted, so its provider and installed
        // entry are closed first.
        unload(extension.id)
        fileSystem.deleteRecursively(target)
        fileSystem.atomicMove(extensionFile.parent!!, target)
        // Removes what is left of the staging folder; when extension.json sat at the archive's
        // root, the staging folder itself was moved and nothing remains here.
        fileSystem.deleteRecursively(staging)
        loadFromFolder(target)
    }

    private fun readExtension(file: Path): ExtensionJson = json.decodeFromString(fileSystem.read(file) { readUtf8() })

    private fun checkCompatible(extension: ExtensionJson) {
        // Both bounds are inclusive: an apiVersion equal to the minimum or to the maximum passes.
        if (extension.apiVersion < minimumCompatibleVersion || extension.apiVersion > maximumCompatibleVersion) {
            throw PluginIncompatibilityException(extension.id.id)
        }
    }

    private fun loadFromFolder(folder: Path) {
        val extension = readExtension(folder.resolve(EXTENSION_JSON))
        checkCompatible(extension)
        // Every jar anywhere under the folder goes on the class path, and the parent is
        // toolboxClassLoader, so classes not found in the jars are looked up there.
        val jars = fileSystem.listRecursively(folder).filter { it.name.endsWith(".jar") }.map { it.toFile().toURI().toURL() }.toList()
        val classLoader = URLClassLoader("plugin ${extension.id.id}", jars.toTypedArray(), toolboxClassLoader)
        val provider = try {
            // The service file is read line by line, text after '#' is dropped, and the first
            // non-blank line is the class name, e.g. "# entry" followed by "a.b.Main # main" gives
            // a.b.Main.
            val className = classLoader.findResource(SERVICE_FILE)?.readText()?.lineSequence()
                ?.map { it.substringBefore('#').trim() }?.firstOrNull { it.isNotEmpty() }
                ?: error("Plugin ${extension.id.id} names no entry class in $SERVICE_FILE")
            javaPluginApiWrapperFactory.create(extension, className, classLoader)
        } catch (e: Throwable) {
            // The class loader is closed on any failure before the provider exists; on success it
            // goes into the InstalledPlugin entry, whose close runs on unload.
            classLoader.close()
            throw e
        }
        providers[extension.id] = provider
        environmentManager.addProvider(provider)
        installed.update { it + (extension.id to InstalledPlugin.Gateway(extension, provider, classLoader)) }
        Logger.info("Loaded plugin ${extension.id.id} ${extension.version} from $folder")
    }

    private fun loadBuiltin(plugin: BuiltinPlugin) {
        val extension = ExtensionJson(
            plugin.xmlId, plugin.version, Meta(plugin.name, plugin.description, "", "", plugin.backgroundColors), plugin.version,
        )
        try {
            // Built-ins use the app's own class loader rather than one of their own.
            val provider = javaPluginApiWrapperFactory.create(extension, plugin.className, toolboxClassLoader)
            providers[plugin.xmlId] = provider
            environmentManager.addProvider(provider)
            installed.update { it + (plugin.xmlId to InstalledPlugin.Builtin(extension, plugin.icon)) }
        } catch (e: Exception) {
            // A failed built-in is logged and skipped, so the rest of start-up goes on.
            Logger.error(e, "Couldn't load the built-in plugin ${plugin.xmlId.id}")
        }
    }

    private fun unload(pluginId: PluginId) {
        // The environment manager closes the provider it removes.
        providers.remove(pluginId)?.let(environmentManager::removeProvider)
        // The installed entry is closed after its provider has been removed, and is then dropped
        // from the published map.
        installed.value[pluginId]?.close()
        installed.update { it - pluginId }
    }

    private companion object {
        const val EXTENSION_JSON = "extension.json"

        /**
         * A plugin jar names its entry class the way a service is named.
         */
        const val SERVICE_FILE = "META-INF/services/com.jetbrains.toolbox.api.remoteDev.RemoteDevExtension"
    }
}
