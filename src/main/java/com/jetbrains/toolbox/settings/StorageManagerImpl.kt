/*
 * Keeps the persisted Storage settings in a state flow, loading them from a JSON file when
 * constructed and, outside install mode, rewriting that file on every state change. A missing,
 * empty or unreadable file gives a fresh Storage whose first-run date depends on the failure and
 * on install mode.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.datetime.toISOString
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.Win32Integration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger
import java.io.FileNotFoundException
import java.io.IOException

class StorageManagerImpl(
  private val storageFile: Path,
  isInstall : Boolean,
  suppressOnboarding: Boolean,
  private val fileSystem: FileSystem,
  coroutineScope: CoroutineScope
) : StorageManager {

  private val json = Json {
    encodeDefaults = true
    ignoreUnknownKeys = true
    isLenient = true
    prettyPrint = true
  }

  /**
   * Built during construction, so json above must already be set up; loadStorage does not throw
   * but returns a default Storage instead.
   */
  override val storage: MutableStateFlow<Storage> = MutableStateFlow(loadStorage(isInstall, suppressOnboarding))

  init {
    // In install mode nothing is saved and firstRunDate is not filled in here.
    if (!isInstall) {
      coroutineScope.launch {
        // Each state, including the initial one, rewrites the whole file. A failed write is only
        // logged, so later states are still saved.
        storage.collect {
          try {
            saveStorage()
          } catch (e: Exception) {
            Logger.error(e, "Failed to save storage")
          }
        }
      }

      // A loaded file without a first-run date gets one from its folder's modification time, and
      // the collector then saves that new state.
      if (storage.value.firstRunDate == null) {
        storage.update { it.copy(firstRunDate = firstRunDate().toISOString()) }
      }
    }
  }

  /**
   * Falls back to DISTANT_PAST when the file has no parent or the folder's metadata or timestamp
   * is unavailable.
   */
  private fun firstRunDate(): Instant {
    return storageFile.parent?.let {
      fileSystem.metadataOrNull(it)?.lastModifiedAtMillis?.let { Instant.fromEpochMilliseconds(it) }
    } ?: Instant.DISTANT_PAST
  }

  private fun loadStorage(isInstall : Boolean, suppressOnboarding : Boolean): Storage {
    try {
      val json = fileSystem.source(storageFile).buffer().use {
        it.readUtf8()
      }

      // An empty file is handled like a missing one, so the first-run date becomes the current
      // time.
      if (json.isEmpty()) {
        throw IOException()
      }

      return this.json.decodeFromString<Storage>(json)
    } catch (t: Throwable) {
      val onboarding = if (suppressOnboarding) Onboarding.Finished else Onboarding.Empty
      if (isInstall) {
        return Storage(
          firstRunDate = null,
          onboarding = onboarding)
      }

      if (t is FileNotFoundException || t is IOException) {
        return Storage(
          firstRunDate = Clock.System.now().toISOString(),
          onboarding = onboarding)
      }

      // Other failures, such as malformed JSON, take the first-run date from the folder instead.
      return Storage(
        firstRunDate = firstRunDate().toISOString(),
        onboarding = onboarding)
    }
  }

  private fun saveStorage() {
    val fileExists = fileSystem.exists(storageFile)
    if(OS.isWindows && fileExists) Win32Integration.setFileAttributesNormal(storageFile.toFile())
    // Parent directories are created only for a new file; the sink then replaces any earlier
    // content.
    if (!fileExists) {
      storageFile.parent?.let {
        fileSystem.createDirectories(it)
      }
    }

    fileSystem.sink(storageFile).buffer().use {
      val json = json.encodeToString(storage.value)
      it.writeUtf8(json)
    }
  }
}
