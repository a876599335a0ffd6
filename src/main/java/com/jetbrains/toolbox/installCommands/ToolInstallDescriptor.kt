/*
 * Builds a tool install descriptor from a decoded map. The keys "id" and "v" are required strings,
 * and "l" is an optional flag.
 */
package com.jetbrains.toolbox.installCommands

data class ToolInstallDescriptor(
    private val id: String,
    private val version: String,
    private val launch: Boolean
) {
    companion object {
        fun fromMap(map: Map<String, Any>): ToolInstallDescriptor {
            val id = map["id"] as String
            val version = map["v"] as String
            // A missing or null "l" gives launch = false. A missing "id" or "v" makes the casts
            // above throw.
            val launch = map["l"] as Boolean?
            return ToolInstallDescriptor(id, version, launch ?: false)
        }
    }
}
