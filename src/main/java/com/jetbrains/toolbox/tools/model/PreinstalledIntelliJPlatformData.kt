package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

/**
 * The IntelliJ platform block of a preinstalled channel file; nothing reads its content yet, so
 * its keys are skipped when decoding.
 */
@Serializable
class PreinstalledIntelliJPlatformData
