/*
 * Search rule that matches a build when the build-number component at componentIndex equals
 * pattern exactly. An index past the last component gives null, which never matches.
 */
package com.jetbrains.toolbox.tools

data class BuildNumberRule(
    val pattern: String,
    val componentIndex: Int
) : ToolSearchRule {

    override fun match(toolBuildDescriptor: UniversalIntellijToolBuildDescriptor): Boolean {
        return toolBuildDescriptor.buildNumber.components.getOrNull(componentIndex) == pattern
    }

    override fun toPrettyString(): String = generatePrettyString(pattern, componentIndex)

    companion object {
        fun generatePrettyString(pattern: String, componentIndex: Int): String =
            "Build number component with index: $componentIndex should match '$pattern'"
    }
}
