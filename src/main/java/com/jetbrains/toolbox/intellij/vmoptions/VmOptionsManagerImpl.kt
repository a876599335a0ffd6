package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.safeAtomicMove
import com.jetbrains.toolbox.common.platform.OS
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class VmOptionsManagerImpl(
  private val fileSystem: FileSystem,
  private val vmOptionsValidator: VmOptionsValidator,
) : VmOptionsManager {

  /**
   * One mutex per path, created on first use and never removed. computeIfAbsent hands concurrent
   * callers the same instance, so reads and writes of one file never overlap.
   */
  private val fileMutexes: ConcurrentHashMap<Path, Mutex> = ConcurrentHashMap()
  override suspend fun createProvider(path: Path): VmOptionsProvider =
    getFileMutex(path).withLock {
      (createEditor(path) ?: IntellijVmOptionsEditor(emptyList())).asVmOptionsProvider()
    }


  override suspend fun edit(
    path: Path,
    validationRules: VmOptionsManager.ValidationRules?,
    block: (editor: VmOptionsEditor) -> Unit
  ): VmOptionsProvider? =
    getFileMutex(path).withLock {
      // The read, the edit block and the save all run under the path's mutex, so two concurrent
      // edits of one file cannot overwrite each other's changes. A file that exists but cannot be
      // read, or a failed save, gives null.
      createEditor(path)?.takeIf {
        block(it)
        validateAndSave(path, it, validationRules)
      }?.asVmOptionsProvider()
    }


  private fun createFromLines(lines: List<String>): IntellijVmOptionsEditor {
    // Skip blank lines and lines made only of NUL characters
    val options = lines
      .filter { it.isNotBlank() && it.any { c -> c != '\u0000' } }
      .map { VmOption.createVmOption(it.trim { c -> c.isWhitespace() || c == '\u0000' }) }

    return IntellijVmOptionsEditor(options)
  }

  private fun createEditor(path: Path): IntellijVmOptionsEditor? {
    try {
      val lines = fileSystem.source(path).buffer().use { it.readUtf8() }.lines()
      return createFromLines(lines)
    } catch (e: Exception) {
      // A missing file gives an empty editor, so an edit then starts from no options; an existing
      // one that cannot be read gives null.
      if (fileSystem.exists(path)) return null.also { Logger.warn(e, "Can't read vm options from $path") }
      return IntellijVmOptionsEditor(emptyList())
    }
  }

  private fun validateAndSave(
    path: Path,
    editor: VmOptionsEditor,
    validationRules: VmOptionsManager.ValidationRules?
  ): Boolean {
    // Prefix removal runs outside the try, so an exception here reaches the caller.
    validationRules?.incompatibleVmOptionPrefixes?.forEach { editor.removeOptionsByPrefix(it) }

    return try {
      ensureCorrectSettings(path, editor, validationRules)
      save(editor, path)
      true
    } catch (e: Exception) {
      Logger.warn(e, "Can't validate and save vm options")
      false
    }
  }

  private fun ensureCorrectSettings(path: Path, editor: VmOptionsEditor, validationRules: VmOptionsManager.ValidationRules?) {
    val defaultEditor = IntellijVmOptionsEditor(listOfNotNull(validationRules?.defaultXmx))
    vmOptionsValidator.ensureXmxOption(defaultEditor, path, editor)
    vmOptionsValidator.removeTempSystemOptions(editor)
    vmOptionsValidator.ensureIdeNotificationProperties(editor)
  }

  private fun getFileMutex(path: Path): Mutex = fileMutexes.computeIfAbsent(path) { Mutex() }

  private fun save(editor: VmOptionsEditor, path: Path) {
    // The temp file sits next to the target. Without a parent it goes to cache/<uuid>/<name>
    // instead.
    val tempFilePath = if (path.parent != null)
      path.parent!!.resolve(UUID.randomUUID().toString())
    else
      StandardPaths.toolboxCacheLocation.resolve(UUID.randomUUID().toString())
        .resolve(path.name)

    tempFilePath.parent?.let { parent -> fileSystem.createDirectories(parent) }
    val content = editor.toString()
    fileSystem.sink(tempFilePath).buffer().use { it.writeUtf8(content) }
    // On Windows the target is deleted first, so until the move finishes only the temp file holds
    // the content.
    if (OS.isWindows) {
      fileSystem.delete(path)
    }

    // Always make sure that the target location exists, so that we can move the temp file into it
    path.parent?.let { parent -> fileSystem.createDirectories(parent) }
    fileSystem.safeAtomicMove(tempFilePath, path)

    // If we created a temp dir of our own because of a null parent, delete it.
    if (tempFilePath.parent != path.parent) {
      tempFilePath.parent?.let { parent -> fileSystem.delete(parent) }
    }
  }
}
