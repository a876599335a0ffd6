/*
 * Holds the ApplicationType values the code refers to by name, plus two groupings: the VS Code
 * family and the types that enterprise configuration cannot target. isVSCodeType checks membership
 * in the VS Code list. ifNonVSCodeOrNull applies that check to a ToolInstance's tool id and runs a
 * block only for tools outside that family.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.ToolInstance

object WellKnownApplications {



    val androidStudio = ApplicationType("AndroidStudio")
    val appCode = ApplicationType("AppCode")
    val cLion = ApplicationType("CLion")
    val dataGrip = ApplicationType("datagrip")
    val dataSpell = ApplicationType("DataSpell")
    val dotCover = ApplicationType("dotCover")
    val dotMemory = ApplicationType("dotMemory")
    val dotPeek = ApplicationType("dotPeek")
    val dotTrace = ApplicationType("dotTrace")
    val fleet = ApplicationType("Fleet")
    val goland = ApplicationType("Goland")
    val ideaUltimate = ApplicationType("IDEA-U")
    val jetBrainsClient = ApplicationType("JetBrainsClient")
    val pyCharmProfessional = ApplicationType("PyCharm-P")
    val phpStorm = ApplicationType("PhpStorm")
    val reSharperUltimate = ApplicationType("ReSharper-U")
    val rider = ApplicationType("Rider")
    val rubyMine = ApplicationType("RubyMine")
    val rustRover = ApplicationType("RustRover")
    /**
     * space is private and reachable only through nonConfigurableByEnterprise.
     */
    val space = ApplicationType("Space")
    val toolbox = ApplicationType("Toolbox")
    /**
     * VSCodePathsImpl matches VSCode and VSCodium to choose a data directory name.
     */
    val VSCode = ApplicationType("VisualStudioCode")
    val VSCodium = ApplicationType("VisualStudioCodium")
    val webStorm = ApplicationType("WebStorm")
    val unknown = ApplicationType("")

    val VSCodeTypeApps: List<ApplicationType> = listOf(VSCode, VSCodium)
    val nonConfigurableByEnterprise: List<ApplicationType> = listOf(
        jetBrainsClient,
        toolbox,
        space,
        unknown
    )

    /**
     * This is a member extension of the object, so callers need WellKnownApplications in scope,
     * for example through with(WellKnownApplications) or an import, before they can call it.
     */
    fun ApplicationType.isVSCodeType() = VSCodeTypeApps.contains(this)

    /**
     * Because the function is inline, t may return from the enclosing function. The result is null
     * both for VS Code types and when t itself returns null, so a caller cannot tell these two
     * cases apart from the value alone.
     */
    inline fun <T : Any?> ToolInstance.ifNonVSCodeOrNull(t: () -> T): T? =
        if (tool.toolId.isVSCodeType().not()) t() else null
}
