/*
 * Offers each tool location from the environment descriptor as a path to scan.
 */
package com.jetbrains.toolbox.environment

import com.jetbrains.toolbox.tools.provider.LocalToolPathProvider
import com.jetbrains.toolbox.tools.provider.PathToScan

class EnvironmentToolPathProvider(
    private val descriptorProvider: EnvironmentDescriptorProvider
) : LocalToolPathProvider {

    override fun getPathsToScan(): List<PathToScan> {
        // Each location's path and levels are passed through unchanged, in descriptor order.
        return descriptorProvider.descriptor.value.tools.location.map { location ->
            PathToScan(location.path, location.levels)
        }
    }
}
