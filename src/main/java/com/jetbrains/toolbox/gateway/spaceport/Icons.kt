/*
 * Pairs two SVG icons, and compares and hashes instances by both icons together.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.ui.icons.SvgIcon

private data class Icons(val logo: SvgIcon, val noEnvironments: SvgIcon) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same runtime class, so a null argument is unequal here.
        if (javaClass != other?.javaClass) return false

        other as Icons

        if (logo != other.logo) return false
        if (noEnvironments != other.noEnvironments) return false

        return true
    }

    override fun hashCode(): Int {
        var result = logo.hashCode()
        // Combines both hashes; for example, logo 2 and noEnvironments 5 give 31*2+5 = 67.
        result = 31 * result + noEnvironments.hashCode()
        return result
    }
}
