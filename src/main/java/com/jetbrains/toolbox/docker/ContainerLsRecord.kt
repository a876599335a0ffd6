/*
 * One row of a container listing: an id and optional names.
 */
package com.jetbrains.toolbox.docker

interface ContainerLsRecord {
    val id: String

    val names: String?
}
