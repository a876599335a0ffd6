/*
 * Builds web links by appending fixed paths to a server base URL. Ids are inserted unescaped, and
 * a server value ending in a slash would produce a double slash.
 */
package com.jetbrains.toolbox.gateway.spaceport

object CodeCanvasUrls {
    fun ideLogs(server: String, devEnvTid: String): String {
        return "$server/rd/devEnv/$devEnvTid/logs?ideLogs=true"
    }

    fun containerLogs(server: String, devEnvTid: String): String {
        return "$server/rd/devEnv/$devEnvTid/logs"
    }

    /**
     * The client and host troubleshoot links differ only in their final segment.
     */
    fun clientTroubleshootLogs(server: String, reportId: String, devEnvTid: String): String {
        return "$server/rd/$devEnvTid/troubleshoot/$reportId/client"
    }

    fun hostTroubleshootLogs(server: String, reportId: String, devEnvTid: String): String {
        return "$server/rd/$devEnvTid/troubleshoot/$reportId/host"
    }

    fun devEnvironment(server: String, devEnvId: String): String {
        return "$server/all-ns/rd/environment/$devEnvId"
    }
}
