package com.jetbrains.toolbox.docker

/**
 * A port that a container exposes.
 */
interface ExposedPort {
    val port: Int
}

/**
 * The host port that an exposed port is published on.
 */
interface Binding {
    val port: Int
}
