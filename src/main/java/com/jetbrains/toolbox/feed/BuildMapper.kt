package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.BuildNumber

/**
 * Maps raw product versions to ordinal build numbers.
 */
interface BuildMapper {
    /**
     * Gets the ordinal [BuildNumber] for the given version, or null if no mapping is known.
     */
    fun getOrdinalBuildNumber(appType: ApplicationType, buildNumber: BuildNumber): BuildNumber?
    fun setMapping(appMappings: Map<ApplicationType, Collection<BuildMapping>>)

    /**
     * Pairs a raw version with its ordinal build number; setMapping takes these per application
     * type.
     */
    data class BuildMapping(val buildNumber: BuildNumber, val ordinalBuildNumber: BuildNumber)
}
