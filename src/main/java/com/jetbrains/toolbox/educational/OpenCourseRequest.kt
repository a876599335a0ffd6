/*
 * Groups the data for a course request: tool and plugin minimum BuildNumbers, a plugin channel,
 * login flag, extra string parameters and a SessionId used for progress reporting.
 */
package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.educational.progress.SessionId
import com.jetbrains.toolbox.feed.ApplicationType

data class OpenCourseRequest(
    val courseId: String,
    val source: String,
    val compatibleToolIds: List<ApplicationType>,
    val minToolVersion: BuildNumber,
    val minPluginVersion: BuildNumber,
    val pluginChannel: String,
    val sessionId: SessionId,
    val needToLogin: Boolean,
    val courseParams: Map<String, String>,
)
