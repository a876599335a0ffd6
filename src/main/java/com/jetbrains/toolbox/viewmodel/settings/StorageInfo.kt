/*
 * Holds available and total storage bytes plus an optional low-resource warning.
 */
package com.jetbrains.toolbox.viewmodel.settings

import org.tinylog.kotlin.Logger

data class StorageInfo(
    val availableBytes: Long,
    val totalBytes: Long,
    val lowResourceWarning: String?
) {
    /**
     * An inconsistent pair is only logged, not rejected, so the object is still created.
     */
    init {
        if (availableBytes > totalBytes) Logger.error {
            "availableByte=$availableBytes should be less than totalByte=$totalBytes"
        }
    }
}
