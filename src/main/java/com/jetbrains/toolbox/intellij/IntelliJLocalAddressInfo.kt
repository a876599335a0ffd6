package com.jetbrains.toolbox.intellij

import kotlinx.datetime.Instant

/**
 * Contains base URL and authorization token of IntelliJ
 * */
data class IntelliJLocalAddressInfo(val baseUrl: String, val token: String, private val lastModified: Instant)
