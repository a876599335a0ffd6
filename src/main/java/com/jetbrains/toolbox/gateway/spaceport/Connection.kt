package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

/**
 * One hop of an environment's SSH connection (SshConnectionParams); nothing reads its fields, and unknown keys are skipped.
 */
@Serializable
class Connection
