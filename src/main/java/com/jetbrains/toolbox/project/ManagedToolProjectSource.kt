/*
 * A serializable tool project source tied to one tool id, with an optional source file path.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
public sealed interface ManagedToolProjectSource : ToolProjectSource {

    public val toolId: ApplicationType
    public val sourceFile: Path?

}
