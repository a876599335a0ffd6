@file:JvmName("ToolHintParserImplKt")

package com.jetbrains.toolbox.gateway.tools

/**
 * Separates product code from build number; allowed at most once per hint.
 */
internal val separator = '-'

/**
 * A component equal to this produces no rule.
 */
internal val wildcard = "*"
