/*
 * Checks that I18nManagerImpl follows the language stored in the settings: it starts from English,
 * and each change written through updateSettings later shows in its state flow, including a switch
 * back and a second switch.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.keychain.selectBackend
import com.jetbrains.toolbox.accounts.keychain.KeychainImpl
import com.jetbrains.toolbox.testSettingsManager
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.io.TempDir

class I18nManagerTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `the texts follow each chosen language, into the pseudo-locale and back to English`() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            // Settings and the keychain backend both live in the JUnit temp folder, and their
            // saves run in the local scope.
            val settings = testSettingsManager(dir.toOkioPath(), KeychainImpl(selectBackend(dir.toFile(), null), scope), scope)
            settings.updateSettings { it.copy(ui = it.ui.copy(language = UILanguage.EN)) }
            val i18n = I18nManagerImpl(settings, scope)
            suspend fun choose(language: UILanguage, expected: String) {
                settings.updateSettings { it.copy(ui = it.ui.copy(language = language)) }
                // Waits on the state flow rather than reading once, since the switch lands
                // asynchronously; if the expected text has not appeared after 10 seconds, the test
                // fails with a timeout.
                withTimeout(10.seconds) { i18n.state.first { it.tr("Tools") == expected } }
            }
            assertEquals("Tools", i18n.tr("Tools"))
            // Switching out, back and out again checks that every change is applied, not only the
            // first one.
            choose(UILanguage.ABRACADABRA, "▯▯▯▯▯")
            choose(UILanguage.EN, "Tools")
            choose(UILanguage.ABRACADABRA, "▯▯▯▯▯")
        } finally {
            // Ended and waited for: a settings save still running would write into the folder as it is deleted.
            scope.coroutineContext.job.cancelAndJoin()
        }
    }
}
