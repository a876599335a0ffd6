package com.jetbrains.toolbox

import com.jetbrains.keychain.selectBackend
import com.jetbrains.toolbox.accounts.keychain.KeychainImpl
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.settings.SettingsStorage
import com.jetbrains.toolbox.settings.StorageManagerImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import okio.FileSystem
import okio.Path
import org.koin.dsl.module

/** The machine's pieces that the app's modules take: the scope, the clock, the file system, and data and cache folders in [dir]. */
fun testMachineModule(dir: Path, scope: CoroutineScope, fs: FileSystem = FileSystem.SYSTEM) = module {
    single<CoroutineScope> { scope }
    single<Clock> { Clock.System }
    single<FileSystem> { fs }
    single<WellKnownPaths> {
        object : WellKnownPaths by StandardPaths {
            override val toolboxDataLocation = dir
            override val toolboxCacheLocation = dir / "cache"
        }
    }
}

/** The app's settings and stored state, kept in [dir]. */
fun testSettingsManager(dir: Path, keychain: Keychain, scope: CoroutineScope, fs: FileSystem = FileSystem.SYSTEM) = SettingsManagerImpl(
    SettingsStorage(dir / SettingsStorage.FILE_NAME, fs),
    StorageManagerImpl(dir / ".storage.json", isInstall = false, suppressOnboarding = false, fs, scope),
    keychain, scope,
)

/** The user's keychain and the app's settings manager, kept in [dir]. */
fun testSettingsModule(dir: Path, scope: CoroutineScope, fs: FileSystem = FileSystem.SYSTEM) = module {
    single<Keychain> { KeychainImpl(selectBackend(dir.toFile(), null), scope) }
    single<SettingsManager> { testSettingsManager(dir, get(), scope, fs) }
}
