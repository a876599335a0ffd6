package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

/**
 * The repositories a warmup ran against (RdWarmupExec.vcsData); nothing reads its fields, and unknown keys are skipped.
 */
@Serializable
class WarmupVcsData
