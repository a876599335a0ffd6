package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import okio.Path

/**
 * Describes a checked out project located on the file system.
 *
 * @property directory The directory that contains the project files.
 * @property file An optional project file.
 */
@Serializable
data class FileSystemProject(
    override val id: ProjectId,
    override val name: String,
    override val iconSet: IconSet,
    @Serializable(OkioPathSerializer::class)
    val directory: Path,
    @Serializable(OkioPathSerializer::class)
    val file: Path?,
    override val lastModified: Instant,
    override val deleted: Boolean = false,
) : CheckedOutProject {

    /**
     * The project's path. Returns [file] if set, or [directory] otherwise.
     */
    val path: Path
        get() = file ?: directory

    /**
     * Returns a new instance with only deleted changed; this object is left as it was, so callers
     * must keep the returned value for the new flag to take effect.
     */
    override fun setDeleted(value: Boolean) = copy(deleted = value)
}
