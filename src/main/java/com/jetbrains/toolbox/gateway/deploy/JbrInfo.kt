/*
 * Holds one runtime archive's platform key, download URL and expected sha256 hex.
 */
package com.jetbrains.toolbox.gateway.deploy

data class JbrInfo(val systemAndArch: String, val url: String, val sha256: String)
