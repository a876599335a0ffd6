/*
 * Detects locally installed tools by walking directories to a bounded depth. scan joins the
 * depth-first walk of each root into one flow of single-tool Changed updates, and scanTool judges
 * one directory by an ignore marker, then by product info and an optional build file.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.DetectedToolInstance
import com.jetbrains.toolbox.tools.model.ProductInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import okio.FileSystem
import okio.Path

internal class LocalToolScannerImpl(
    private val fileSystem: FileSystem,
    private val productInfoPath: Path,
    private val buildTxtPath: Path,
    private val ignoreMarkerPath: Path,
    private val isInstallationDirectory: (Path) -> Boolean = { false }
) : LocalToolScanner {
    override fun scan(pathsToScan: Collection<PathToScan>): Flow<DetectedToolUpdate> = flow {
        for (pathToScan in pathsToScan) {
            emitAll(scanPath(pathToScan.path, pathToScan.levels))
        }
    }

    // levels is the remaining depth: 0 checks only path, and 2 reaches grandchildren. A directory
    // recognised as a tool is not descended into.
    private fun scanPath(path: Path, levels: Int): Flow<DetectedToolUpdate.Changed> = flow {
        if (!fileSystem.exists(path) || levels < 0) {
            return@flow
        }

        scanTool(path)?.let {
            emit(DetectedToolUpdate.Changed(listOf(it)))
            return@flow
        }

        // Directories the predicate marks as installations stop descent even when scanTool
        // rejected them, such as ignored ones.
        if (isInstallationDirectory(path)) return@flow
        if (levels < 1) return@flow

        fileSystem.list(path).forEach { file ->
            if (fileSystem.metadataOrNull(file)?.isDirectory == true) {
                emitAll(scanPath(file, levels - 1))
            }
        }
    }

    override fun scanTool(path: Path): DetectedToolInstance? {
        val ignoreMarkerExists = path.resolve(ignoreMarkerPath).let { fileSystem.exists(it) }
        if (ignoreMarkerExists) return null

        val productInfo: ProductInfo = readProductInfo(fileSystem, path.resolve(productInfoPath)) ?: return null

        // When build data is present, it replaces the product code and build number. Either way,
        // the icon path resolves against the product info file's parent.
        val buildTxtData = readBuildTxt(fileSystem, path.resolve(buildTxtPath))
            ?: return DetectedToolInstance(path, productInfo, productInfo.svgIconPath?.let {
                path.resolve(productInfoPath).parent?.resolve(
                    it
                )
            })
        val (productCode, buildNumber) = buildTxtData

        return DetectedToolInstance(
            installationDirectory = path,
            productInfo = productInfo.copy(
                buildNumber = buildNumber,
                productCode = productCode
            ),
            iconPath = productInfo.svgIconPath?.let { path.resolve(productInfoPath).parent?.resolve(it) }
        )
    }
}
