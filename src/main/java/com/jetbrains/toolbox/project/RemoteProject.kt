/*
 * Describes a project checked out in a remote environment, serialized with its last-modified time
 * as an ISO-8601 string. Its id is derived from the environment id and the remote project id.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * Refers to a project inside a [environmentId] environment;
 * [remoteProjectId] refers to the external identifier, indirectly referred through [id].
 */
@Serializable
public data class RemoteProject(
  public val environmentId: EnvironmentId,
  private val remoteProjectId: String,
  override val name: String,
  override val iconSet: IconSet,
  @Serializable(with = InstantIso8601Serializer::class) override val lastModified: Instant,
  override val deleted: Boolean,
  public val location: String,
  public val paths: List<String>,
  public val source: Source,
  public val ideHint: String? = null,
) : CheckedOutProject {

  /**
   * Returns a modified copy, so the original instance is left unchanged.
   */
  override fun setDeleted(value: Boolean): RemoteProject = copy(deleted = value)

  /**
   * Computed at construction, so each copy recomputes it from its own environmentId and
   * remoteProjectId.
   */
  override val id: ProjectId = fullRemoteProjectId(environmentId.value, remoteProjectId)

  public enum class Source {
    Agent,
    CachedStub,
  }

  /**
   * Serialized as its bare string value rather than as a wrapping object.
   */
  @Serializable
  @JvmInline
  public value class EnvironmentId(public val value: String)
}
