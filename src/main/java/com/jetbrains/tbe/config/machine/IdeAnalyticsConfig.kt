/*
 * Holds the machine-level IDE analytics switch, which can be built from the factory's parsed data.
 */
package com.jetbrains.tbe.config.machine

data class IdeAnalyticsConfig(val enabled: Boolean) {
    constructor(data: TbeMachineConfigFactory.IdeAnalyticsConfigData) : this(data.enabled)
}
