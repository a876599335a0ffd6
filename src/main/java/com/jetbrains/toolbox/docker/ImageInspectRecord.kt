/*
 * The architecture and operating system reported when an image is inspected.
 */
package com.jetbrains.toolbox.docker

interface ImageInspectRecord {
    val architecture: String
    val os: String
}
