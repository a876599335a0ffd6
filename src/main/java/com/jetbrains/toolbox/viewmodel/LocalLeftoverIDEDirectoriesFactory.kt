/*
 * Builds a LocalLeftoverIDEDirectoriesViewModel for Koin by resolving its four dependencies from
 * the given scope and passing them in constructor order. The parameters holder is never read.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.viewmodel.diskUsage.local.LocalLeftoverIDEDirectoriesViewModel
import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class LocalLeftoverIDEDirectoriesFactory : (Scope, ParametersHolder) -> LocalLeftoverIDEDirectoriesViewModel {
    override fun invoke(scope: Scope, params: ParametersHolder): LocalLeftoverIDEDirectoriesViewModel {
        val diskUsageManager = scope.get<DiskUsageManager>()
        val osIntegrationManager = scope.get<OSIntegrationManager>()
        val statisticsManager = scope.get<StatisticsManager>()
        // The CoroutineScope is resolved from Koin like the managers rather than created here, so
        // whatever owns that registered scope controls its lifetime.
        val cs = scope.get<CoroutineScope>()
        return LocalLeftoverIDEDirectoriesViewModel(
            diskUsageManager,
            osIntegrationManager,
            statisticsManager,
            cs,
        )
    }
}
