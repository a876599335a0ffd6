/*
 * Writes an EnterpriseFleetInfo as JSON to one fixed path, or deletes that file. Both operations
 * catch and log every exception, so callers never see a failure.
 */
package com.jetbrains.toolbox.enterprise.fleet

import com.jetbrains.toolbox.common.jsonx
import kotlinx.serialization.json.okio.encodeToBufferedSink
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

class EnterpriseFleetInfoFileEditor(
    private val fileSystem: FileSystem,
    private val enterpriseFleetInfoFilePath: Path
) {

    fun saveEnterpriseFleetInfo(info: EnterpriseFleetInfo) {
        try {
            // Parent directories are created only when the file is absent; a path with no parent
            // skips this step.
            if (!fileSystem.exists(enterpriseFleetInfoFilePath)) {
                enterpriseFleetInfoFilePath.parent?.let { fileSystem.createDirectories(it) }
            }

            // The sink overwrites any existing content, and use closes it, flushing the buffer,
            // even if encoding throws.
            fileSystem.sink(enterpriseFleetInfoFilePath).buffer().use { fileSink ->
                jsonx.encodeToBufferedSink(info, fileSink)
            }
        } catch (e: Exception) {
            Logger.error(e, "Unable to save Fleet info file at $enterpriseFleetInfoFilePath")
        }
    }

    /**
     * The existence check makes removing an already missing file a quiet no-op.
     */
    fun removeEnterpriseFleetInfo() {
        try {
            if (fileSystem.exists(enterpriseFleetInfoFilePath)) {
                fileSystem.delete(enterpriseFleetInfoFilePath)
            }
        } catch (e: Exception) {
            Logger.error(e, "Unable to remove Fleet info at $enterpriseFleetInfoFilePath")
        }
    }
}
