package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

/**
 * The server's spending rate in an environment's credit report (CreditsSpent); nothing reads its fields, and unknown keys are skipped.
 */
@Serializable
class SpendingRate
