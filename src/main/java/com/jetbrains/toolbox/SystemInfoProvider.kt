package com.jetbrains.toolbox

import java.lang.management.ManagementFactory

/** Facts about the machine that tool settings are sized by. */
interface SystemInfoProvider {
    /** The physical memory in bytes. */
    val totalMemory: Long
}

class SystemInfoProviderImpl : SystemInfoProvider {
    override val totalMemory: Long
        get() = (ManagementFactory.getOperatingSystemMXBean() as com.sun.management.OperatingSystemMXBean).totalMemorySize
}
