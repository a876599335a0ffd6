/*
 * Keeps an in-memory lookup from application type plus build number to ordinal build number,
 * replaced as a whole by setMapping and read by getOrdinalBuildNumber.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.BuildMapper.BuildMapping

class BuildMapperImpl : BuildMapper {
    /**
     * Volatile so that a map assigned by setMapping is seen by readers on other threads.
     */
    @Volatile
    private var builds: Map<Pair<ApplicationType, BuildNumber>, BuildNumber> = emptyMap()

    override fun getOrdinalBuildNumber(appType: ApplicationType, buildNumber: BuildNumber): BuildNumber? {
        return builds[appType to buildNumber]
    }

    override fun setMapping(appMappings: Map<ApplicationType, Collection<BuildMapping>>) {
        // If one application type lists the same build number twice, toMap keeps the last ordinal.
        this.builds = appMappings.flatMap { (appType, mappings) ->
            mappings.map { (appType to it.buildNumber) to it.ordinalBuildNumber }
        }.toMap()
    }
}
