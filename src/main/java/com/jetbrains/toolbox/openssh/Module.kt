/*
 * Registers the OpenSSH services as Koin singletons, each built once and sharing a single
 * validator.
 */
package com.jetbrains.toolbox.openssh

import kotlinx.coroutines.CoroutineScope
import okio.FileSystem
import org.koin.dsl.module

val openSshModule = module {
  single<SshExecutableValidator> { SshExecutableValidatorImpl() }
  single<CommonOpenSshPathsProvider> { CommonOpenSshPathsProviderImpl(get<SshExecutableValidator>()) }
  single<SshAgentInterfaceFactory> { SshAgentInterfaceFactoryImpl() }
  // get<FileSystem>() and get<CoroutineScope>() resolve only if the graph defines them.
  single<OpenSshFactory> {
    OpenSshFactoryImpl(get<SshExecutableValidator>(), get<SshAgentInterfaceFactory>(), get<FileSystem>(), get<CoroutineScope>())
  }
}
