/*
 * Turns an IDE hint into search rules: the part before the dash gives a product-code rule unless
 * it is the wildcard, and each non-wildcard build component gives a rule tagged with its position.
 */
@file:JvmName("ToolHintParserImplKt")

package com.jetbrains.toolbox.gateway.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.tools.BuildNumberRule
import com.jetbrains.toolbox.tools.ProductCodeRule
import com.jetbrains.toolbox.tools.ToolSearchRule

/** @see ToolHintParser.parse */
class ToolHintParserImpl : ToolHintParser {
    override fun parse(ideHint: String): Set<ToolSearchRule> {
        require(ideHint.isNotBlank()) { "Ide hint cannot be empty" }

        val components = ideHint.split(separator)
        // A hint such as "IC-231-1" splits into three parts and is rejected.
        require(components.size <= 2) { "Ide hint can't have more than two components: product code and build number" }

        val productCodeRule = components[0].takeIf { it != wildcard }
            ?.let { ProductCodeRule(it) }

        val buildNumberRules = components.getOrNull(1)
            ?.split(BuildNumber.versionRegex)
            ?.mapIndexedNotNull { index, component ->
                when {
                    component == wildcard -> null
                    component.isBlank() -> {
                        // Blank build number components are rejected.
                        throw IllegalArgumentException("")
                    }
                    else -> BuildNumberRule(component, index)
                }
            }
            ?: emptySet()

        // A lone "*" yields an empty set.
        return setOfNotNull(productCodeRule) + buildNumberRules
    }
}

internal val separator = '-'

internal val wildcard = "*"
