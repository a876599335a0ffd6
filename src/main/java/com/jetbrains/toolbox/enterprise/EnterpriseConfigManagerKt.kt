@file:JvmName("EnterpriseConfigManagerKt")

package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import kotlinx.coroutines.flow.StateFlow

/**
 * A null config counts as not admin level.
 */
fun EnterpriseConfig?.isAdminLevelConfig() = this?.isAdminLevel == true

fun EnterpriseConfig?.isOverriddenAuth() = this?.machineConfig?.overriddenAuthorization != null

/**
 * True whenever any config, admin or user, is present.
 */
val EnterpriseConfigManager.isConnected: StateFlow<Boolean>
  get() = config.mapState { it != null }
