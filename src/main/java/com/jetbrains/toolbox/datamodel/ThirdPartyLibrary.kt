/*
 * Serializable record of one bundled library; name and license are required, and the other fields
 * default to empty.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
class ThirdPartyLibrary(
    val name: String,
    val version: String = "",
    val url: String = "",
    val license: String,
    val licenseUrl: String = ""
)
