/*
 * Registers two Koin singletons: an AskpassScriptDeployer built from the OS integration manager
 * and file system, and an AskpassServiceStarter that reuses that same deployer instance.
 */
package com.jetbrains.toolbox.opensshAskpass

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.integration.OSIntegrationManager
import okio.FileSystem
import org.koin.dsl.module

val openSshAskpassModule = module {
    single<AskpassScriptDeployer> {
        AskpassScriptDeployer(
            osIntegrationManager = get<OSIntegrationManager>(),
            fileSystem = get<FileSystem>(),
        )
    }
    // Bound under the interface type, so consumers requesting AskpassServiceStarter receive
    // AskpassServiceStarterImpl.
    single<AskpassServiceStarter> {
        AskpassServiceStarterImpl(
            scriptDeployer = get<AskpassScriptDeployer>(),
            wellKnownPaths = get<WellKnownPaths>(),
        )
    }
}
