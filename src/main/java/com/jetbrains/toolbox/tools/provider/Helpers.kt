/*
 * Reads installation metadata from disk. A JSON product-info file is decoded into ProductInfo, and
 * a build text file is split into a product code and a build number. Both functions return null
 * when the file does not exist.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.IntelliJProductCode
import com.jetbrains.toolbox.tools.model.ProductInfo
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Unknown keys are skipped and lenient parsing is on, so extra or loosely formatted fields in
 * product-info files don't make decoding fail.
 */
private val json = Json {
    ignoreUnknownKeys = true
    isLenient = true
}

fun readProductInfo(fileSystem: FileSystem, path: Path): ProductInfo? {
    if (!fileSystem.exists(path)) return null
    return try {
        fileSystem.read(path) {
            json.decodeFromBufferedSource<ProductInfo>(this)
        }
    } catch (e: Exception) {
        Logger.warn(e, "Unable to parse $path")
        null
    }
}

fun readBuildTxt(fileSystem: FileSystem, path: Path): Pair<IntelliJProductCode, BuildNumber>? {
    if (!fileSystem.exists(path)) return null
    val content = fileSystem.read(path) { readUtf8() }.trim()
    // The text is split at the first hyphen only, so "AB-123.4-5" gives the code "AB" and the
    // build "123.4-5"; trimmed text with no hyphen gives null.
    val split = content.split("-", limit = 2)
    return if (split.size == 2) {
        IntelliJProductCode(split[0]) to BuildNumber(split[1])
    } else null
}
