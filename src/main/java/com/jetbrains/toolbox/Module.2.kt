package com.jetbrains.toolbox

import com.jetbrains.toolbox.managers.BackupVerificationStateWorker
import com.jetbrains.toolbox.managers.CheckingForUpdatesStateWorker
import com.jetbrains.toolbox.managers.ConfiguringAfterInstallStateWorker
import com.jetbrains.toolbox.managers.ConfiguringAfterUpdateStateWorker
import com.jetbrains.toolbox.managers.DownloadStateWorker
import com.jetbrains.toolbox.managers.InstallingStateWorker
import com.jetbrains.toolbox.managers.PatchDownloadStateWorker
import com.jetbrains.toolbox.managers.PatchVerificationStateWorker
import com.jetbrains.toolbox.managers.PatchingStateWorker
import com.jetbrains.toolbox.managers.SelfUpdatePendingStateWorker
import com.jetbrains.toolbox.managers.SelfUpdateStateWorker
import com.jetbrains.toolbox.managers.UnpackStateWorker
import com.jetbrains.toolbox.managers.UpdatePendingStateWorker
import com.jetbrains.toolbox.managers.VerificationStateWorker
import com.jetbrains.toolbox.packageextractor.PackageExtractor
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstaller
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator
import org.koin.dsl.lazyModule

// State workers of the core Koin module, each one pulling its dependencies from the scope.
val lazyCoreModule = lazyModule {
    // Each single is created once per Koin context, on first request.
    single {
        CheckingForUpdatesStateWorker(get(), get(), get())
    }

    single {
        DownloadStateWorker(get(), get(), get())
    }

    single {
        PatchDownloadStateWorker(get(), get())
    }

    single {
        VerificationStateWorker(get())
    }

    single {
        PatchVerificationStateWorker(get())
    }

    single {
        BackupVerificationStateWorker(get())
    }

    single {
        // getAll passes every bound PackageExtractor; with none bound the list is empty rather
        // than an error.
        UnpackStateWorker(get(), getAll<PackageExtractor>(), get())
    }

    single {
        PatchingStateWorker(get(), get(), get())
    }

    single {
        // The worker gets whatever settings returns when this single is first built, not the
        // SettingsManager itself.
        InstallingStateWorker(
            get(),
            get(),
            get(),
            getAll<ToolInstaller>(),
            get(),
            get(),
            get(),
            get<SettingsManager>().settings,
            get(),
            get()
        )
    }

    single {
        // getOrNull makes the last dependency optional: it resolves to null when nothing is bound
        // instead of failing.
        SelfUpdateStateWorker(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            getOrNull()
        )
    }

    single {
        SelfUpdatePendingStateWorker(get(), get(), get())
    }

    single {
        // A configurator implementing both ToolInstallConfigurator and ToolUpdateConfigurator
        // lands in this list and the update one; one implementing neither reaches no worker.
        ConfiguringAfterInstallStateWorker(
            getAll<ToolConfigurator>().filterIsInstance<ToolInstallConfigurator>()
        )
    }

    single {
        ConfiguringAfterUpdateStateWorker(
            getAll<ToolConfigurator>().filterIsInstance<ToolUpdateConfigurator>()
        )
    }

    single {
        UpdatePendingStateWorker(get(), get())
    }
}
