package com.jetbrains.toolbox.tools.model.subscription

import com.jetbrains.toolbox.feed.ApplicationType

/**
 * One named ApplicationType per tool. ToolEntry.Registry registers every member, so its All
 * contains each of them in declaration order.
 */
interface ToolRegistry : Registry<ApplicationType> {
    val AiAssistant: ApplicationType
    val IdeaUltimate: ApplicationType
    val PhpStorm: ApplicationType
    val PyCharmProfessional: ApplicationType
    val Rider: ApplicationType
    val Goland: ApplicationType
    val RustRover: ApplicationType
    val CLion: ApplicationType
    val WebStorm: ApplicationType
    val RubyMine: ApplicationType
    val DataGrip: ApplicationType
    val ReSharperUltimate: ApplicationType
    val ReSharper: ApplicationType
    val ReSharperCpp: ApplicationType
    val DotCover: ApplicationType
    val DotPeek: ApplicationType
    val DotMemory: ApplicationType
    val DotTrace: ApplicationType
    val ReSharperVsCode: ApplicationType
}
