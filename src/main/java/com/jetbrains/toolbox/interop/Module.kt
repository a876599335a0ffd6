/*
 * Koin definitions binding `ProcessRunner` to the `Processes` object and registering services for
 * the current OS. Each service is a single instance.
 */
@file:JvmName("ModuleKt")

package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.common.platform.OS
import org.koin.dsl.module

/**
 * A Koin module for providing [ProcessRunner] implementation.
 */
val processRunnerModule = module {
    single<ProcessRunner> { Processes }
}

/**
 * Module providing platform-specific interop services, including [processRunnerModule].
 */
val interopModule = module {
    includes(processRunnerModule)
    single { OS.type }
    // The branch runs once, when the module is built, so only the running OS's services exist;
    // Linux adds nothing.
    when (OS.type) {
        OS.Type.Windows -> {
            single<Win32Processes> { Win32Integration }
            single<Win32Registry> { Win32RegistryImpl() }
        }

        OS.Type.Mac -> {
            // `get()` resolves the `FileSystem` constructor argument from the Koin graph.
            single<PlistResolver> { PlistResolverImpl(get()) }
        }

        OS.Type.Linux -> Unit
    }
}
