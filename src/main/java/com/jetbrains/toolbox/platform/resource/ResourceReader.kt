/*
 * Reads a resource's bytes by path, with null meaning nothing was read.
 */
package com.jetbrains.toolbox.platform.resource

interface ResourceReader {
    fun readBytes(resourcePath: String): ByteArray?
}
