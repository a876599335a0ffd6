package com.jetbrains.toolbox.gateway.tools

import com.jetbrains.toolbox.tools.ToolSearchRule

/**
 * Parses IDE hints into tool search rules.
 *
 * Supported syntax:
 * - "<product_code>"
 * - "<product_code>-<build_number>"
 *
 * Where:
 * - <product_code> is a product code (eg IC for IntelliJ IDEA Community Edition) or '*'
 * - <build_number> is a build number whose components may be replaced by '*'
 *
 * Examples:
 * - "*-*"
 * - "IC-212"
 * - "IU-231.212"
 * - "IC-231.*"
 * - "RS-*"
 * - "PS-*"
 * - "WS-*"
 */
interface ToolHintParser {

    /**
     * Parses the given [ideHint] string.
     */
    fun parse(ideHint: String): Set<ToolSearchRule>
}
