/*
 * Provides one shared HTTP download session and manages the on-disk download directory. The
 * session is held only through a weak reference, and a mutex guards it. createSession returns the
 * live session or builds a new one from the current certificate context. Changes to proxy, network
 * or advanced settings, or to certificates, clear the reference, so the next createSession call
 * builds a fresh session. cleanupDownloadDirectory first evicts URLs from the live session's HTTP
 * cache, then deletes directory entries older than the configured TTL, or every entry when forced.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.settings.SettingsManager
import java.io.IOException
import java.lang.ref.WeakReference
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import okhttp3.Cache
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

internal class DownloadManagerImpl(
    private val settingsManager: SettingsManager,
    private val certificateManager: CertificateManager,
    private val proxyAuthenticator: ProxyAuthenticator,
    private val customHeaderContributors: List<@JvmSuppressWildcards CustomHeaderContributor>,
    private val regionUrlMapperInterceptor: Interceptor?,
    private val authInterceptors: List<@JvmSuppressWildcards AuthInterceptor>,
    private val wellKnownPaths: WellKnownPaths,
    private val fileSystem: FileSystem,
    private val clock: Clock,
    private val dispatcher: Dispatcher,
    coroutineScope: CoroutineScope
) : BasicDownloadManager {

    // Weak reference to the current download session
    private var currentSession = WeakReference<DownloadSession>(null)
    /**
     * Serializes createSession and resetSession, so concurrent callers cannot build two sessions
     * and a reset cannot interleave with a build.
     */
    private val lock = Mutex()

    /** One disk cache for all sessions, left open on a reset: a reset session may still be running requests. */
    private val downloadCache by lazy { Cache(downloadDirectory.toFile(), 100_000_000L) }

    init {
        // Reset the session whenever the proxy, network or advanced settings change
        coroutineScope.launch {
            // distinctUntilChanged passes only real changes of the three groups, so editing any
            // other setting leaves the triple equal and triggers nothing. drop(1) skips the
            // current value the flow emits on collection, so startup alone does not reset.
            settingsManager.settings
                .map { Triple(it.proxy, it.network, it.advanced) }
                .distinctUntilChanged()
                .drop(1)
                .collectLatest { resetSession() }
        }

        coroutineScope.launch {
            // Each session captures the certificate context when it is built, so a certificate
            // change must force a rebuild.
            certificateManager.certificatesChanged.collectLatest { resetSession() }
        }
    }

    override val fileDownloader: FileDownloader =
        FileDownloaderImpl(
            this,
            fileSystem,
            coroutineScope
        )

    override suspend fun createSession(): DownloadSession = lock.withLock {
        // The reference is weak, so once no caller holds the session it can be collected, and a
        // new one is built here as after a reset.
        currentSession.get() ?: run {
            Logger.debug("Starting new download session")
            val currentContext = certificateManager.currentContext()
            DownloadSessionImpl(
                settingsManager = settingsManager,
                certificateContext = currentContext,
                proxyAuthenticator = proxyAuthenticator,
                downloadCache = downloadCache,
                regionUrlMapperInterceptor = regionUrlMapperInterceptor,
                authInterceptors = authInterceptors,
                customHeaderContributors = customHeaderContributors,
                dispatcher = dispatcher
            ).also { currentSession = WeakReference(it) }
        }
    }

    /**
     * The old session is not closed here; callers still holding it keep using it and the shared
     * cache.
     */
    private suspend fun resetSession() {
        lock.withLock {
            /** no need to manually reset the client since it will be available again once someone tries to read it via [createSession] */
            currentSession = WeakReference(null)
        }
    }

    override val downloadDirectory: Path
        get() = wellKnownPaths.toolboxCacheLocation / "download"

    override suspend fun cleanupDownloadDirectory(force: Boolean) {
        Logger.info("Starting to clean download directory")

        // Eviction happens only if a session is currently alive. A URL that fails to be removed is
        // logged and skipped, and iteration continues.
        currentSession.get()?.httpClient?.cache?.let { it ->
            val iterator = it.urls()
            while (iterator.hasNext()) {
                val url = iterator.next()
                try {
                    iterator.remove()
                } catch (t: Exception) {
                    Logger.debug("Failed to remove url '$url' from cache: ${t.message}")
                }
            }
        }

        val cacheTTL = settingsManager.settings.value.internal.downloadCacheTTL
        // For example, with a seven-day TTL every entry last modified more than seven days before
        // now is deleted.
        val threshold = clock.now() - cacheTTL
        val foundFiles = fileSystem.listOrNull(downloadDirectory).apply {
            when {
                this == null -> Logger.warn("List of the files inside the download directory can't be obtained")
                isEmpty() -> Logger.info("There are no files in the download directory")
            }
        }

        foundFiles?.forEach {
            // The OkHttp disk cache keeps its journal file in this directory, so it is kept in
            // both forced and unforced mode.
            if (it.name != "journal") {
                if (force) {
                    try {
                        fileSystem.deleteRecursively(it)
                    } catch (t: IOException) {
                        Logger.error(t, "Can't remove $it from the download cache")
                    }
                } else {
                    val metaData = fileSystem.metadataOrNull(it)
                    // An entry whose modification time cannot be read is kept rather than deleted.
                    val lastModified = metaData?.lastModifiedAtMillis?.let { Instant.fromEpochMilliseconds(it) }.apply {
                        if (this == null) Logger.info("lastModifiedAtMillis can't be obtained for $it")
                    }
                    if (lastModified != null && lastModified < threshold) {
                        try {
                            fileSystem.deleteRecursively(it)
                        } catch (t: IOException) {
                            Logger.error(t, "Can't remove $it from the download cache")
                        }
                    }
                }
            }
        }

        Logger.info("Finishing to clean download directory")
    }

    /**
     * A zero or negative configured timeout falls back to the default. For example, a timeout of 0
     * seconds yields DEFAULT_DOWNLOAD_TIMEOUT.
     */
    override val networkDownloadTimeout: Duration
        get() = settingsManager.settings.value.network.timeout.takeIf { it > Duration.ZERO }
            ?: DEFAULT_DOWNLOAD_TIMEOUT
}
