/*
 * Declares the dependency-injection modules for exception reporting. A shared lazy module wires
 * the collector, the coroutine exception handler and the reporter. The two public modules add
 * either the network submitter or a submitter that only logs.
 */
package com.jetbrains.toolbox.ea

import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.CoroutineExceptionHandler
import org.koin.dsl.module
import org.tinylog.kotlin.Logger

private val commonModule = module(createdAtStart = false) {
    single<ExceptionCollector> { ExceptionCollectorImpl() }
    single<CoroutineExceptionHandler> { CoroutineExceptionReporter(exceptionCollector = get()) }
    // Overrides the module's lazy default so the reporter is built as soon as the container
    // starts.
    single<ExceptionReporter>(createdAtStart = true) {
        ExceptionReporter(
            collector = get(),
            submitter = get(),
            snackbarManager = get(),
            settings = get<SettingsManager>().settings,
            coroutineScope = get(),
        )
    }
}

val eaModule = module {
    includes(commonModule)
    single<ExceptionSubmitter> {
        ExceptionSubmitterImpl(
            downloadManager = get(),
            euaConfig = get(),
        )
    }
}

val eaModuleWithDummySubmitter = module {
    includes(commonModule)
    single<ExceptionSubmitter> {
        object : ExceptionSubmitter {
            override suspend fun submit(exception: ExceptionData): Int? {
                Logger.debug(
                    "It's a snapshot build or an integration test, exception ${exception.className} is not reported"
                )
                // A null result means no report id, matching what the network submitter returns
                // when the response has no number.
                return null
            }
        }
    }
}
