package com.jetbrains.toolbox.ea

/**
 * Sends an exception report.
 */
interface ExceptionSubmitter {
    /**
     * @return the id the report got, or null when nothing was recorded
     */
    suspend fun submit(exception: ExceptionData): Int?
}
