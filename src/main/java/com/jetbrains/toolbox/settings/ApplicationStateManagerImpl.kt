/*
 * Holds application settings in a state flow seeded from a JSON file and writes that file back on
 * every emission. Construction reads and then deletes the file, falling back to a default
 * ApplicationState when it is absent or unreadable. Init then starts a collector that saves the
 * latest value, so the first save happens right away. Save errors are logged, not thrown.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.Win32Integration
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import kotlinx.serialization.json.okio.encodeToBufferedSink
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class ApplicationStateManagerImpl(
    private val stateFile: Path,
    private val fileSystem: FileSystem,
    coroutineScope: CoroutineScope,
) : ApplicationStateManager {
    /**
     * Lenient decoding that ignores unknown keys lets files with extra or loosely formatted fields
     * still load.
     */
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
        isLenient = true
        prettyPrint = true
    }

    /**
     * Must stay below json, since loadState uses it while this property is initialized.
     */
    private val currentState = MutableStateFlow(loadState() ?: ApplicationState())
    override val state: MutableStateFlow<ApplicationState> = currentState

    init {
        coroutineScope.launch {
            currentState.collect {
                try {
                    saveState()
                } catch (c: CancellationException) {
                    throw c
                } catch (t: Throwable) {
                    Logger.error(t, "Failed to save application state")
                }
            }
        }
    }

    private fun loadState(): ApplicationState? {
        if (!fileSystem.exists(stateFile)) {
            return null
        }

        val state = try {
            fileSystem.read(stateFile) {
                // Decoded as nullable, so a file holding JSON null also yields the default state.
                json.decodeFromBufferedSource<ApplicationState?>(this)
            }
        } catch (t: Throwable) {
            Logger.error(t, "Failed to deserialize application state")
            null
        } finally {
            // The file is written again from the current state by the collector started in init.
            try {
                fileSystem.delete(stateFile)
            } catch (c: CancellationException) {
                throw c
            } catch (_: Throwable) {
            }
        }

        return state
    }

    override fun updateState(transform: (ApplicationState) -> ApplicationState) {
        currentState.update(transform)
    }

    private fun saveState() {
        // Reset the file's attributes before overwriting it.
        if (OS.isWindows && fileSystem.exists(stateFile)) {
            Win32Integration.setFileAttributesNormal(stateFile.toFile())
        }

        stateFile.parent?.let { fileSystem.createDirectories(it) }

        // With mustCreate false, an existing file is overwritten instead of failing.
        fileSystem.write(stateFile, mustCreate = false) {
            json.encodeToBufferedSink(currentState.value, this)
        }
    }
}
