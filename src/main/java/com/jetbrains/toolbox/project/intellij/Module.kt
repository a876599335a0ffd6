/*
 * Declares Koin singletons for IntelliJ projects: a scanner, plus a detector that can also be
 * resolved as ProjectDetector.
 */
@file:JvmName("ModuleKt")

package com.jetbrains.toolbox.project.intellij

import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

val projectIntellijModule: Module = module {
  // The resolver type is named explicitly; the other three arguments resolve by inferred
  // constructor type.
  single { IntelliJProjectScanner(get<IntellijDirectoriesPathResolver>(), get(), get(), get()) }
  single { IntelliJProjectDetector(get<AvailableToolProvider>().state, get(), get(), get(), get(),
                                   get()) } bind ProjectDetector::class
}
