/*
 * Pairs an okio Path with a RecentProjectsTool as a value-equal data record.
 */
package com.jetbrains.toolbox.project.intellij

import okio.Path

data class RecentProjectsFile(val path: Path, val tool: RecentProjectsTool)
