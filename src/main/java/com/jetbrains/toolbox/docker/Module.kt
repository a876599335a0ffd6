/*
 * Registers with Koin one shared DockerEngine, a DockerCli built from the injected ProcessRunner
 * and CoroutineScope.
 */
package com.jetbrains.toolbox.docker

import com.jetbrains.toolbox.docker.cli.DockerCli
import com.jetbrains.toolbox.interop.ProcessRunner
import kotlinx.coroutines.CoroutineScope
import org.koin.dsl.module

val dockerModule = module {
    single<DockerEngine> { DockerCli(get<ProcessRunner>(), get<CoroutineScope>()) }
}
