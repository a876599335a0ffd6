/*
 * ToolEntry pairs an application type with its display name, icon, optional OS type and overview
 * access. Its companion holds one shared ToolRegistry whose named properties each pass through a
 * private WritableRegistry while the object initialises. The typed properties and the `all` list
 * therefore describe the same set of tools, and callers can use either.
 */
package com.jetbrains.toolbox.tools.model.subscription

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.platform.image.ImageData
import com.jetbrains.toolbox.tools.WellKnownApplications

data class ToolEntry(
    val toolId: ApplicationType,
    val name: String,
    val icon: ImageData,
    val platform: OS.Type?,
    val overviewAccess: OverviewAccess
) {

    companion object {

        /**
         * A single shared instance. Every property is registered as it initialises, so all lists
         * the tools in the order they are declared here.
         */
        val registry: ToolRegistry = object : ToolRegistry {
            // This must stay above the overrides, because Kotlin initialises properties top to
            // bottom. If it were declared later, each register call would run before the list
            // exists.
            private val registry: WritableRegistry<ApplicationType> = WritableRegistry()

            // A few entries are built from a plain string id rather than taken from
            // WellKnownApplications. Both kinds are registered the same way.
            override val aiAssistant: ApplicationType = registry.register(ApplicationType("AiAssistant"))
            override val ideaUltimate: ApplicationType = registry.register(WellKnownApplications.ideaUltimate)
            override val phpStorm: ApplicationType = registry.register(WellKnownApplications.phpStorm)
            override val pyCharmProfessional: ApplicationType = registry.register(WellKnownApplications.pyCharmProfessional)
            override val rider: ApplicationType = registry.register(WellKnownApplications.rider)
            override val goland: ApplicationType = registry.register(WellKnownApplications.goland)
            override val rustRover: ApplicationType = registry.register(WellKnownApplications.rustRover)
            override val cLion: ApplicationType = registry.register(WellKnownApplications.cLion)
            override val webStorm: ApplicationType = registry.register(WellKnownApplications.webStorm)
            override val rubyMine: ApplicationType = registry.register(WellKnownApplications.rubyMine)
            override val dataGrip: ApplicationType = registry.register(WellKnownApplications.dataGrip)

            override val reSharperUltimate: ApplicationType = registry.register(WellKnownApplications.reSharperUltimate)
            override val reSharper: ApplicationType = registry.register(ApplicationType("ReSharper"))
            override val reSharperCpp: ApplicationType = registry.register(ApplicationType("ReSharperCpp"))
            override val dotCover: ApplicationType = registry.register(WellKnownApplications.dotCover)
            override val dotPeek: ApplicationType = registry.register(WellKnownApplications.dotPeek)
            override val dotMemory: ApplicationType = registry.register(WellKnownApplications.dotMemory)
            override val dotTrace: ApplicationType = registry.register(WellKnownApplications.dotTrace)
            override val reSharperVsCode: ApplicationType = registry.register(ApplicationType("ReSharperVsCode"))

            // This delegates to the inner registry's property, so every read calls
            // WritableRegistry.all and gets a fresh copy. Changes to the returned list never reach
            // the registry.
            override val all: List<ApplicationType> by registry::all
        }
    }
}
