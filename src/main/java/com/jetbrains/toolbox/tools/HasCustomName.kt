/*
 * Exposes a nullable custom name for types that implement it.
 */
package com.jetbrains.toolbox.tools

interface HasCustomName {
    val customName: String?
}
