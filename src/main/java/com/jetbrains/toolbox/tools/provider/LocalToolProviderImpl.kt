/*
 * Runs scans through the scanner and republishes their results on one shared flow. A full scan
 * emits ScanStarted, then every update from scanning the manager's current paths, then always
 * ScanFinished. A single-path scan emits one Changed update when something is detected. Both kinds
 * of scan hold the same mutex, so they never overlap.
 */
package com.jetbrains.toolbox.tools.provider

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okio.Path
import org.tinylog.kotlin.Logger

@Suppress("UnstableApiUsage")
class LocalToolProviderImpl(
    private val localToolScanner: LocalToolScanner,
    private val localToolPathManager: LocalToolPathManager,
) : LocalToolProvider {

    /**
     * With no replay or buffer, emit suspends until every current subscriber takes the value, and
     * values emitted with no subscribers are lost.
     */
    private val _update = MutableSharedFlow<DetectedToolUpdate>()
    override val update = _update.asSharedFlow()

    /**
     * Held by both scan kinds; a single-path scan waits for a running full scan, and vice versa.
     */
    private val completeScanLock = Mutex()

    @Suppress("UnstableApiUsage")
    override suspend fun initiateCompleteScan(skipIfAlreadyRunning: Boolean) {
        val locked = if (skipIfAlreadyRunning) {
            // Returns false if any scan, full or single-path, currently holds the lock.
            completeScanLock.tryLock()
        } else {
            completeScanLock.lock()
            true
        }

        // Returning before try ensures the finally block unlocks only a lock this call acquired.
        if (!locked) return

        try {
            _update.emit(DetectedToolUpdate.ScanStarted)

            // Read once per scan, so paths added or removed during the scan take effect on the
            // next one.
            val pathsToScan = localToolPathManager.pathsToScan

            pathsToScan.forEach {
                Logger.debug("+++ Scanning ${it.path} with ${it.levels} levels +++")
            }

            // Completes only when the scanner's flow completes, and each update is logged before
            // it is re-emitted.
            _update.emitAll(
                localToolScanner.scan(pathsToScan)
                    .onEach(::writeToLog)
            )
        } finally {
            // NonCancellable lets the suspending emit run in finally even after cancellation.
            withContext(NonCancellable) {
                _update.emit(DetectedToolUpdate.ScanFinished)
            }
            // Unlocked after ScanFinished is delivered, so a waiting scan cannot emit before
            // subscribers see the end of this one.
            completeScanLock.unlock()
        }
    }

    @Suppress("UnstableApiUsage")
    override suspend fun initiateToolScan(path: Path) {
        completeScanLock.withLock {
            val instance = localToolScanner.scanTool(path)
            if (instance == null) {
                Logger.warn("Failed to detect tool under $path")
                // Returning from inside withLock still releases the mutex.
                return
            }

            Logger.debug("=== Local Tool discovered ===")
            Logger.debug(instance)
            _update.emit(DetectedToolUpdate.Changed(listOf(instance)))
            Logger.debug("=============================")
        }
    }

    /**
     * Logs only; the update reaching subscribers is unchanged. A Removed update with null paths
     * logs just its header and footer.
     */
    private fun writeToLog(update: DetectedToolUpdate) {
        when (update) {
            is DetectedToolUpdate.Changed -> {
                Logger.debug("=== Changed Tools ===")
                update.tools.forEach {
                    Logger.debug(it)
                }
                Logger.debug("=====================")
            }
            is DetectedToolUpdate.Removed -> {
                Logger.debug("=== Removed Tools ===")
                update.paths?.forEach {
                    Logger.debug(it)
                }
                Logger.debug("=====================")
            }
            is DetectedToolUpdate.ScanStarted -> Logger.debug("=== Scan started ===")
            is DetectedToolUpdate.ScanFinished -> Logger.debug("=== Scan finished ===")
        }
    }

}
