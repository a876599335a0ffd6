/*
 * Serializable repository addresses; httpUrl and sshHost are private, so only sshUrl can be read
 * from outside.
 */
package com.jetbrains.toolbox.manager.space

import kotlinx.serialization.Serializable

@Serializable
data class SpaceRepoUrls(
    private val httpUrl: String,
    private val sshHost: String,
    val sshUrl: String,
)
