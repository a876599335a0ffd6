package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.ToolInstance

object WellKnownApplications {



    val AndroidStudio = ApplicationType("AndroidStudio")
    val AppCode = ApplicationType("AppCode")
    val CLion = ApplicationType("CLion")
    val DataGrip = ApplicationType("datagrip")
    val DataSpell = ApplicationType("DataSpell")
    val DotCover = ApplicationType("dotCover")
    val DotMemory = ApplicationType("dotMemory")
    val DotPeek = ApplicationType("dotPeek")
    val DotTrace = ApplicationType("dotTrace")
    val Fleet = ApplicationType("Fleet")
    val Goland = ApplicationType("Goland")
    val IdeaUltimate = ApplicationType("IDEA-U")
    val JetBrainsClient = ApplicationType("JetBrainsClient")
    val PyCharmProfessional = ApplicationType("PyCharm-P")
    val PhpStorm = ApplicationType("PhpStorm")
    val ReSharperUltimate = ApplicationType("ReSharper-U")
    val Rider = ApplicationType("Rider")
    val RubyMine = ApplicationType("RubyMine")
    val RustRover = ApplicationType("RustRover")
    /**
     * Space is private and reachable only through NonConfigurableByEnterprise.
     */
    private val Space = ApplicationType("Space")
    val Toolbox = ApplicationType("Toolbox")
    val VSCode = ApplicationType("VisualStudioCode")
    val VSCodium = ApplicationType("VisualStudioCodium")
    val WebStorm = ApplicationType("WebStorm")
    val Unknown = ApplicationType("")

    /**
     * Adding a type here changes isVSCodeType. vsCodeDirsBasePath still needs its own directory
     * name for that type, or it returns null.
     */
    val VSCodeTypeApps: List<ApplicationType> = listOf(VSCode, VSCodium)
    val NonConfigurableByEnterprise: List<ApplicationType> = listOf(
        JetBrainsClient,
        Toolbox,
        Space,
        Unknown
    )

    fun ApplicationType.isVSCodeType() = VSCodeTypeApps.contains(this)

    /**
     * Runs t only for non-VS Code tools and returns null for VS Code types. A null result is
     * therefore also possible when t itself returns null.
     */
    inline fun <T : Any?> ToolInstance.ifNonVSCodeOrNull(t: () -> T): T? =
        if (tool.toolId.isVSCodeType().not()) t() else null
}
