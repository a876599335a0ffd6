/*
 * Checks EnterpriseConfigManagerImpl over EnterpriseMachineConfigStorage, with an admin and a user
 * config file in a temp folder. Each start() builds a fresh manager on the same files, so what one
 * manager stores is what the next one reads at startup. The first test joins and leaves through
 * links. The other two take a file watcher from a Koin application, then write or remove the admin
 * file to see a manager switch between the admin-level and the user-level config.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigStorage
import com.jetbrains.toolbox.io.fileWatcherModule
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.koin.dsl.koinApplication
import org.koin.dsl.module

class EnterpriseConfigManagerTest {
    private val fs = FileSystem.SYSTEM
    private val dir = Files.createTempDirectory("organisation").toOkioPath()
    private val adminPath = dir / "admin" / "tbe-machine-config.json"
    private val userPath = dir / "user" / "tbe-machine-config.json"
    /**
     * Shared by the managers and the watcher module; the watcher tests cancel it in finally, after
     * closing the Koin application.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Builds a machine config from JSON bytes that hold only the server URL and company name.
     */
    private fun config(url: String, company: String) =
        TbeMachineConfigFactory.fromConfigData("""{"tbeServerUrl": "$url", "companyName": "$company"}""".toByteArray())

    private fun start() = EnterpriseConfigManagerImpl(EnterpriseMachineConfigStorage(adminPath, userPath, fs), scope)

    @Test
    fun `joining through a link stores the organisation for the next start, leaving clears it`() = runBlocking {
        val manager = start()
        // No file exists yet in the new temp folder, so there is no config.
        assertNull(manager.config.value)

        manager.acceptConfigFromLink(ToolboxEnterpriseMachineConfigSuggestion(config("https://org.test", "Org")))
        assertEquals("https://org.test", manager.config.value?.machineConfig?.tbeServerUrl)
        assertFalse(manager.config.value!!.isAdminLevel)

        // A new manager reads the user file written when the link was accepted.
        val restarted = start()
        assertEquals("Org", restarted.config.value?.machineConfig?.companyName)

        restarted.leaveOrganization()
        assertNull(restarted.config.value)
        // Leaving deletes the user file, so the next start finds nothing either.
        assertFalse(fs.exists(userPath))
        assertNull(start().config.value)
    }

    @Test
    fun `an admin config wins over the user's, can't be replaced by a link or left, and takes over when it appears`() = runBlocking {
        // The modules keep their singletons until the application closes.
        val app = koinApplication {
            modules(fileWatcherModule, module {
                single<FileSystem> { fs }
                single<CoroutineScope> { scope }
            })
        }
        try {
            val userManager = start()
            userManager.acceptConfigFromLink(ToolboxEnterpriseMachineConfigSuggestion(config("https://user.test", "User")))
            val watcher = app.koin.get<FileSystemWatcher>()
            userManager.watchConfigFilesForChanges(watcher)

            fs.createDirectories(adminPath.parent!!)
            // The watch is taken asynchronously: the file is written again until it is seen.
            withTimeout(15_000) {
                // Rewrites the admin file every 300 ms until the watching manager reports admin
                // level, failing after 15 s.
                while (userManager.config.value?.isAdminLevel != true) {
                    fs.write(adminPath) { write(TbeMachineConfigFactory.toConfigData(config("https://admin.test", "Admin"))) }
                    delay(300)
                }
            }
            assertEquals("https://admin.test", userManager.config.value?.machineConfig?.tbeServerUrl)

            val manager = start()
            // A manager started while the admin file exists reads it at once.
            assertTrue(manager.config.value!!.isAdminLevel)
            assertEquals("Admin", manager.config.value?.machineConfig?.companyName)

            manager.acceptConfigFromLink(ToolboxEnterpriseMachineConfigSuggestion(config("https://other.test", "Other")))
            manager.leaveOrganization()
            // Neither the link nor leaving changes the admin config, and the user file still holds
            // the User config.
            assertEquals("https://admin.test", manager.config.value?.machineConfig?.tbeServerUrl)
            assertEquals("User", TbeMachineConfigFactory.fromConfigData(fs.read(userPath) { readByteArray() }).companyName)
        } finally {
            app.close()
            scope.cancel()
        }
    }

    @Test
    fun `a removed admin config gives way to the user's again`() = runBlocking {
        val app = koinApplication {
            modules(fileWatcherModule, module {
                single<FileSystem> { fs }
                single<CoroutineScope> { scope }
            })
        }
        try {
            start().acceptConfigFromLink(ToolboxEnterpriseMachineConfigSuggestion(config("https://user.test", "User")))
            fs.createDirectories(adminPath.parent!!)
            // Written before start(), so the new manager begins at admin level without needing the
            // watcher.
            fs.write(adminPath) { write(TbeMachineConfigFactory.toConfigData(config("https://admin.test", "Admin"))) }
            val manager = start()
            assertTrue(manager.config.value!!.isAdminLevel)
            manager.watchConfigFilesForChanges(app.koin.get<FileSystemWatcher>())
            // The watch is taken asynchronously: the file is put back and removed again until that is seen.
            withTimeout(15_000) {
                // Each pass recreates and deletes the file, so some deletion happens after the
                // watch is in place.
                while (manager.config.value?.isAdminLevel == true) {
                    fs.write(adminPath) { write(TbeMachineConfigFactory.toConfigData(config("https://admin.test", "Admin"))) }
                    fs.delete(adminPath)
                    delay(300)
                }
            }
            // With the admin file gone, the manager falls back to the user config stored earlier.
            assertEquals("https://user.test", manager.config.value?.machineConfig?.tbeServerUrl)
        } finally {
            app.close()
            scope.cancel()
        }
    }
}
