/*
 * Fetches an enterprise machine config from a URL and reports the outcome as a closed Result, so
 * callers only branch on three cases. The download goes through a fresh DownloadManager session
 * with a size cap. Any result other than Downloaded becomes NetworkError. The bytes are parsed by
 * TbeMachineConfigFactory, and a parse failure becomes ParsingError. Both failure paths are logged
 * here, so callers need not log them again.
 */
package com.jetbrains.toolbox.enterprise.machineConfig

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import org.tinylog.kotlin.Logger

class EnterpriseMachineConfigDownloader(private val downloadManager: DownloadManager) {

    companion object {
        /**
         * Cap in bytes passed to getAsync: 1 * 1024 * 1024 = 1,048,576.
         */
        const val ENTERPRISE_CONFIG_DOWNLOAD_LIMIT: Long = 1 * 1024 * 1024 //1 Mb
    }

    sealed class Result {
        data object NetworkError: Result()
        data object ParsingError: Result()
        data class Success(val config: TbeMachineConfig): Result()
    }

    suspend fun downloadMachineConfig(machineConfigUrl: String): Result {
        val downloadSession = downloadManager.createSession()
        // getAsync returns a pair of the download status and the body bytes, and the bytes are
        // used only when the status is Downloaded.
        val (downloadResult, configData) =
            downloadSession.getAsync(machineConfigUrl, ENTERPRISE_CONFIG_DOWNLOAD_LIMIT, null)
        if (downloadResult !is DownloadResult.Downloaded) {
            Logger.error("Unable to download the enterprise config from the URL with service $machineConfigUrl: $downloadResult")
            return Result.NetworkError
        }
        Logger.debug("Downloaded the enterprise config from $machineConfigUrl")
        // runCatching traps any Throwable thrown while parsing the bytes and maps it to
        // ParsingError instead of letting it reach the caller.
        return runCatching { Result.Success(TbeMachineConfigFactory.fromConfigData(configData)) }
            .getOrElse {
                Logger.error(it, "Unable to parse the enterprise config from $machineConfigUrl: ${it.message}")
                Result.ParsingError
            }
    }
}
