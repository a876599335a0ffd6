/*
 * Gives each tool its own named, typed property on top of the generic Registry. Callers can then
 * pick a specific ApplicationType by name, while `all` still lists them together.
 */
package com.jetbrains.toolbox.tools.model.subscription

import com.jetbrains.toolbox.feed.ApplicationType

/**
 * A property added here shows up in `all` only if the implementation registers it, as
 * ToolEntry.registry does.
 */
interface ToolRegistry : Registry<ApplicationType> {
    val aiAssistant: ApplicationType
    val ideaUltimate: ApplicationType
    val phpStorm: ApplicationType
    val pyCharmProfessional: ApplicationType
    val rider: ApplicationType
    val goland: ApplicationType
    val rustRover: ApplicationType
    val cLion: ApplicationType
    val webStorm: ApplicationType
    val rubyMine: ApplicationType
    val dataGrip: ApplicationType
    val reSharperUltimate: ApplicationType
    val reSharper: ApplicationType
    val reSharperCpp: ApplicationType
    val dotCover: ApplicationType
    val dotPeek: ApplicationType
    val dotMemory: ApplicationType
    val dotTrace: ApplicationType
    val reSharperVsCode: ApplicationType
}
