package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.io.nameWithoutExtension
import kotlinx.serialization.Serializable
import okio.Path.Companion.toPath
import java.net.URI

/**
 * Represents a Git repository.
 * @property cloneUrl URL for cloning the repository.
 * @property name A user-friendly name, derived from [cloneUrl].
 */
@Serializable
data class GitRepository(
    @Serializable(with = PartialUriSerializer::class)
    override val cloneUrl: URI
) : VcsRepository {
    /**
     * For example, path "/org/repo.git" gives "repo". Opaque URIs have a null path, so the whole
     * URI string is used.
     */
    override val name: String = cloneUrl.path?.toPath()?.nameWithoutExtension
                ?: cloneUrl.toString()

    override val iconSet: IconSet
        get() = IconSet.EMPTY

    companion object
}
