/*
 * Sealed family of rules that test a build descriptor and render themselves.
 */
package com.jetbrains.toolbox.tools

sealed interface ToolSearchRule {
    fun match(descriptor: UniversalIntellijToolBuildDescriptor): Boolean

    fun toPrettyString(): String

}
