package com.jetbrains.toolbox.gateway.spaceport.auth

/**
 * The server to sign in to.
 */
data class SpaceportLoginConfiguration(val host: String)
