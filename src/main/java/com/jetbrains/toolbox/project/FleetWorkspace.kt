package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import okio.Path

/**
 * Fleet workspace.
 * @property id Unique ID for this workspace.
 * @property name Workspace name.
 * @property paths The locations on disk where this workspace has been checked out.
 * @property lastModified Timestamp for last modification to this workspace.
 * @property deleted Indicates whether this workspace has been flagged for deletion.
 */
@Serializable
data class FleetWorkspace(
    override val id: ProjectId,
    override val name: String,
    val paths: Collection<@Serializable(with = OkioPathSerializer::class) Path>,
    override val lastModified: Instant,
    override val deleted: Boolean = false
) : CheckedOutProject {
    /**
     * A getter with no backing field, so no icon is stored or serialized; every workspace reports
     * the empty set.
     */
    override val iconSet: IconSet
        get() = IconSet.EMPTY

    /**
     * Returns a copy; all other fields, including paths, carry over unchanged.
     */
    override fun setDeleted(value: Boolean) = copy(deleted = value)

    companion object
}
