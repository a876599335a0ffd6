package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig

import okio.Path

/**
 * Current Enterprise configuration reflecting Toolbox model
 */
data class EnterpriseConfig(
    /**
     * Machine config of the organization
     */
    val machineConfig: TbeMachineConfig,

    /**
     * Whether the current enterprise configuration is admin-level
     */
    val isAdminLevel: Boolean,

    /**
     * Path to the configuration folder of the organization.
     */
    val configPath: Path,
)
