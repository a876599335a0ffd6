package com.jetbrains.toolbox.viewmodel

import com.jetbrains.keychain.selectBackend
import com.jetbrains.toolbox.EndUserAgreementManagerImpl
import com.jetbrains.toolbox.EuaConfig
import com.jetbrains.toolbox.accounts.keychain.KeychainImpl
import com.jetbrains.toolbox.intellij.JavaPreferences
import com.jetbrains.toolbox.testSettingsManager
import java.nio.file.Files
import java.util.UUID
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import okio.FileSystem
import okio.Path.Companion.toOkioPath

/**
 * The end-user agreement at onboarding: Continue goes on only once the agreement is accepted,
 * and the acceptance and the statistics choice are kept for the next start.
 */
class EndUserAgreementTest {
    private val fs = FileSystem.SYSTEM
    private val dir = Files.createTempDirectory("eua").toOkioPath()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // A key of this test's own, so that the user's acceptance of the real agreement is untouched.
    private val config = EuaConfig("test-eua-${UUID.randomUUID()}", "", "eua.txt", isEap = false)
    private val settingsManager = testSettingsManager(dir, KeychainImpl(selectBackend(dir.toFile(), null), scope), scope, fs)

    private fun start() = EndUserAgreementViewModelImpl(settingsManager, EndUserAgreementManagerImpl(config, JavaPreferences))

    companion object {
        init {
            // The user's preferences of this run go to a folder of their own when this test is the
            // first to read them.
            System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("prefs").toString())
        }
    }

    @AfterTest
    fun stop() {
        EndUserAgreementManagerImpl(config, JavaPreferences).accepted = false
        scope.cancel()
    }

    @Test
    fun `the agreement must be accepted to go on, and the acceptance and statistics choice are kept`() {
        val first = start()
        assertTrue(first.euaText.isNotBlank())
        assertFalse(first.state.value.accepted)
        assertFalse(first.validateEuaAccepted())
        assertFalse(first.state.value.valid)

        first.setAccepted(true)
        first.setStatisticsReportingAllowed(true)
        assertTrue(first.state.value.valid)
        assertTrue(first.validateEuaAccepted())
        first.acceptEua()

        assertTrue(settingsManager.settings.value.statistics.enabled)
        assertTrue(start().state.value.accepted)
    }
}
