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
         * A single shared instance. Every property is registered as it initialises, so All lists
         * the tools in the order they are declared here.
         */
        val Registry: ToolRegistry = object : ToolRegistry {
            // This must stay declared before the overrides below: properties initialise in textual
            // order, and each override calls register during construction.
            private val registry: WritableRegistry<ApplicationType> = WritableRegistry()

            override val AiAssistant: ApplicationType = registry.register(ApplicationType("AiAssistant"))
            override val IdeaUltimate: ApplicationType = registry.register(WellKnownApplications.ideaUltimate)
            override val PhpStorm: ApplicationType = registry.register(WellKnownApplications.phpStorm)
            override val PyCharmProfessional: ApplicationType = registry.register(WellKnownApplications.pyCharmProfessional)
            override val Rider: ApplicationType = registry.register(WellKnownApplications.rider)
            override val Goland: ApplicationType = registry.register(WellKnownApplications.goland)
            override val RustRover: ApplicationType = registry.register(WellKnownApplications.rustRover)
            override val CLion: ApplicationType = registry.register(WellKnownApplications.cLion)
            override val WebStorm: ApplicationType = registry.register(WellKnownApplications.webStorm)
            override val RubyMine: ApplicationType = registry.register(WellKnownApplications.rubyMine)
            override val DataGrip: ApplicationType = registry.register(WellKnownApplications.dataGrip)

            override val ReSharperUltimate: ApplicationType = registry.register(WellKnownApplications.reSharperUltimate)
            override val ReSharper: ApplicationType = registry.register(ApplicationType("ReSharper"))
            override val ReSharperCpp: ApplicationType = registry.register(ApplicationType("ReSharperCpp"))
            override val DotCover: ApplicationType = registry.register(WellKnownApplications.dotCover)
            override val DotPeek: ApplicationType = registry.register(WellKnownApplications.dotPeek)
            override val DotMemory: ApplicationType = registry.register(WellKnownApplications.dotMemory)
            override val DotTrace: ApplicationType = registry.register(WellKnownApplications.dotTrace)
            override val ReSharperVsCode: ApplicationType = registry.register(ApplicationType("ReSharperVsCode"))

            // Delegates to the inner registry, so each read returns a fresh snapshot list.
            override val All: List<ApplicationType> by registry::All
        }
    }
}
