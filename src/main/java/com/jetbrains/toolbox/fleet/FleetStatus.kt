package com.jetbrains.toolbox.fleet

/**
 * What a running workspace reports: its id, the link that opens it, an error, and who uses it.
 */
data class FleetStatus(
    val workspaceId: String,
    val link: String?,
    val error: String?,
    val users: List<UserInfo>,
) {
    data class UserInfo(
        val name: String,
        val firstSeenUTC: Long,
        val lastSeenUTC: Long,
        val gone: Boolean,
    )
}
