/*
 * Tests SettingsStorage's JSON round trip of SelfSettings, its handling of content that does not
 * parse, and SettingsManagerImpl's loading and reloading of the same file. Each test instance gets
 * its own temporary directory from the field initializers. The third test builds a manager from
 * storage, a storage manager and a keychain that share one coroutine scope. It then watches the
 * file through a FileSystemWatcher taken from a Koin application. The finally block closes that
 * application and then cancels the scope.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.keychain.selectBackend
import com.jetbrains.toolbox.accounts.keychain.KeychainImpl
import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.io.fileWatcherModule
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import org.koin.dsl.koinApplication
import org.koin.dsl.module

class SettingsStorageTest {
    private val fs = FileSystem.SYSTEM
    /**
     * The directory exists on disk from the start, but file only names a path inside it, so
     * nothing is written until a save or an explicit write.
     */
    private val dir = Files.createTempDirectory("settings").toOkioPath()
    private val file = dir / SettingsStorage.FILE_NAME

    @Test
    fun `settings are written as JSON and read back, a missing file gives the defaults`() {
        val storage = SettingsStorage(file, fs)
        // With no file yet, readSettings gives a default SelfSettings instead of failing.
        assertEquals(SelfSettings(), storage.readSettings())
        // A nested UISettings value, a Boolean and a string change together, so one round trip
        // covers all three kinds.
        val changed = SelfSettings(ui = UISettings(language = UILanguage.entries.last()), autostart = false, installDirectoryForTools = "/opt/tools")
        storage.saveSettings(changed)
        // installDirectoryForTools is stored under the key install_location, and this check
        // expects a space after the colon.
        assertTrue(fs.read(file) { readUtf8() }.contains("\"install_location\": \"/opt/tools\""))
        // A new SettingsStorage reads the file, so the equality shows the data came from disk and
        // not from the first instance.
        assertEquals(changed, SettingsStorage(file, fs).readSettings())
    }

    @Test
    fun `a corrupt file is kept in place without recovery, and moved to corrupted with it, defaults returned`() {
        // Truncated JSON that cannot parse.
        fs.write(file) { writeUtf8("{ \"autostart\": fals") }
        val storage = SettingsStorage(file, fs)
        // Without the recovery flag, a parse failure gives defaults and leaves the file where it
        // is.
        assertEquals(SelfSettings(), storage.readSettings())
        assertTrue(fs.exists(file))
        // With corruptionRecovery the same defaults come back, but the file is moved aside.
        assertEquals(SelfSettings(), storage.readSettings(corruptionRecovery = true))
        assertFalse(fs.exists(file))
        // The moved file keeps its exact content under FILE_NAME plus ".corrupted", in the same
        // directory.
        assertEquals("{ \"autostart\": fals", fs.read(dir / "${SettingsStorage.FILE_NAME}.corrupted") { readUtf8() })
        // After recovery a save writes a new file, and it reads back with autostart false.
        storage.saveSettings(SelfSettings(autostart = false))
        assertFalse(storage.readSettings(corruptionRecovery = true).autostart)
    }

    @Test
    fun `the manager keeps favourite and hidden projects across a restart and sees edits of the file on disk`() = runBlocking {
        // SupervisorJob keeps one failing child from cancelling the others; the same scope goes to
        // every component and is cancelled last.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // The modules keep their singletons until the application closes.
        val watchApp = koinApplication {
            modules(fileWatcherModule, module {
                single<FileSystem> { fs }
                single<CoroutineScope> { scope }
            })
        }
        try {
            // Each call builds a manager over the same paths, so a second call acts as a restart;
            // the storage and keychain data also live under dir.
            fun start() = SettingsManagerImpl(
                SettingsStorage(file, fs),
                StorageManagerImpl(dir / ".storage.json", isInstall = false, suppressOnboarding = false, fs, scope),
                KeychainImpl(selectBackend(dir.toFile(), null), scope),
                scope,
            )
            val first = start()
            // updateSettings maps the current settings: /work/a is hidden from Recents and /work/b
            // is added as a favourite.
            first.updateSettings {
                it.markProjectHidden("/work/a", true, ProjectSettings.HiddenFrom.Recents)
                    .let { s -> s.copy(projects = s.projects + ("/work/b" to ProjectSettings(favorite = true))) }
            }
            val saved = first.settings.value
            // The file is polled instead of read once, so the test does not depend on when the
            // manager writes it.
            awaitTrue { SettingsStorage(file, fs).readSettings() == saved }

            val manager = start()
            // The second manager's first value already equals saved, which shows it loaded the
            // file on construction.
            assertEquals(saved, manager.settings.value)
            assertEquals(setOf("/work/a"), manager.settings.value.getHiddenProjects(ProjectSettings.HiddenFrom.Recents).keys)
            assertTrue(manager.settings.value.projects.getValue("/work/b").favorite)

            val watcher = watchApp.koin.get<FileSystemWatcher>()
            manager.watchSettingsFileForChanges(watcher)
            val edited = saved.copy(autostart = false)
            // The watch is taken asynchronously: the edit is repeated until it is seen.
            awaitTrue {
                SettingsStorage(dir / "editor" / "copy.json", fs).saveSettings(edited)
                // The copy is written elsewhere and moved over file, so the watched path changes
                // in one step with complete content.
                fs.atomicMove(dir / "editor" / "copy.json", file)
                manager.settings.value == edited
            }
            // A file that doesn't parse (half written) leaves the settings as they are.
            fs.write(file) { writeUtf8("{ \"ui\": ") }
            // The pause gives the watcher time to react; checking at once could pass even if the
            // bad file later reset the settings.
            delay(1500)
            assertEquals(edited, manager.settings.value)
        } finally {
            // The watcher singletons go away with the application, before the scope they run in is
            // cancelled.
            watchApp.close()
            scope.cancel()
        }
    }

    /**
     * Runs check at once, then every 200 ms; after 15 seconds withTimeout throws and the test
     * fails.
     */
    private suspend fun awaitTrue(check: () -> Boolean) = withTimeout(15_000) {
        while (!check()) delay(200)
    }
}
