/*
 * Immutable record of a process's pid, display name, optional icon and optional logs path.
 */
package com.jetbrains.toolbox.ui.freezedetect

import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.platform.image.ImageId

import okio.Path

internal data class ToolInfo private constructor(val pid: Pid, val name: String, val icon: ImageId?, val logsPath: Path?)
