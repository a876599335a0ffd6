/*
 * Finds tool installation folders on Linux by reading .desktop launcher files from standard
 * application directories and, if present, ~/.gnome/apps. A file is used only when its
 * StartupWMClass starts with "jetbrains-". Its Exec command, or its Icon if there is no usable
 * Exec, gives a file path. The parent of that path, stepping out of a "bin" folder, is added as a
 * PathToScan with level 0. A parse failure is logged and only that file is skipped.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.parseDesktopFile
import java.io.IOException
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class LinuxDesktopFileScanner(
    private val fileSystem: FileSystem,
) : LocalToolPathProvider {

    override fun getPathsToScan(): List<PathToScan> {
            val pathsToScan = mutableListOf<PathToScan>()
            for (path in desktopFileParentPaths) {
                Logger.debug("Looking for .desktop files in '$path'")
                // A directory that is missing or can't be listed gives null, which is treated as
                // an empty list.
                for (desktopFilePath in fileSystem.listOrNull(path) ?: emptyList()) {
                    if (desktopFilePath.name.endsWith(".desktop")) {
                        Logger.trace("Parsing .desktop file '$desktopFilePath'")
                        try {
                            val values = fileSystem.parseDesktopFile(desktopFilePath)

                            val identifierPrefix = "jetbrains-"
                            // A file with no StartupWMClass counts as an empty string, so it is
                            // skipped.
                            if (!values["StartupWMClass"].orEmpty().startsWith(identifierPrefix)) {
                                continue
                            }

                            val candidate = guessInstallationPath(values)
                            candidate?.also {
                                val folderPath = it
                                Logger.debug("Found installation path '$folderPath' in .desktop file '$desktopFilePath'")
                                pathsToScan.add(PathToScan(folderPath, 0))
                            }
                        } catch (e: IOException) {
                            Logger.warn("Couldn't parse .desktop file '$desktopFilePath': ${e.message}")
                        } catch (e: Exception) {
                            Logger.error(e, "Couldn't parse .desktop file '$desktopFilePath'")
                        }
                    }
                }
            }

            return pathsToScan
        }

    /**
     * This set is rebuilt on every access, so a GNOME folder created later is picked up. Because
     * it is a set, duplicate directories are scanned only once.
     */
    private val desktopFileParentPaths: Set<Path>
        get() {
            val paths = mutableSetOf<Path>()

            paths += StandardPaths.applicationDirs

            val gnomePath = StandardPaths.home.resolve(".gnome/apps")
            if (fileSystem.exists(gnomePath)) {
                paths.add(gnomePath)
            }

            return paths
        }

    private fun guessInstallationPath(desktopFileProperties: Map<String, String?>): Path? {
        // An Exec value that starts with the BAMF env hint becomes null, so the Icon path is used
        // instead.
        val execValue = desktopFileProperties["Exec"]
            ?.takeIf { !it.startsWith("env BAMF_DESKTOP_FILE_HINT=") }
            ?.trim()
        val execPath = execValue?.let { extractPathFromExec(unescapeDesktopEntry(it)) }

        val iconPath = desktopFileProperties["Icon"]?.let { unescapeDesktopEntry(it).toPath() }

        val filePath = execPath ?: iconPath

        // For example, Exec "/opt/tool/bin/run.sh" has the parent /opt/tool/bin, which is named
        // bin, so /opt/tool is returned. A path with no parent gives null.
        val folderPath = filePath?.parent
        return folderPath?.let { if (it.name == "bin") it.parent else it }
    }

    /**
     * Handles desktop-entry escapes: \s, \n, \t, \r and \\ become their characters. Any other
     * escaped character is dropped along with its backslash, and a lone backslash at the end is
     * dropped too.
     */
    private fun unescapeDesktopEntry(entry: String): String {
        val unescaped = StringBuilder()
        var escaped = false
        for (char in entry) {
            if (escaped) {
                when (char) {
                    's' -> unescaped.append(' ')
                    'n' -> unescaped.append('\n')
                    't' -> unescaped.append('\t')
                    'r' -> unescaped.append('\r')
                    '\\' -> unescaped.append('\\')
                }
                escaped = false
            } else if (char == '\\') {
                escaped = true
            } else {
                unescaped.append(char)
            }
        }
        return unescaped.toString()
    }

    private fun extractPathFromExec(unescapedExecString: String): Path? {
        if (unescapedExecString.isBlank()) {
            return null
        }

        // With a leading quote, the path ends at the next unescaped quote; otherwise it ends at
        // the first unescaped space, which drops the arguments. For example, "\"/opt/my tool/run\"
        // %u" gives /opt/my tool/run.
        val startsWithQuote = unescapedExecString[0] == '"'
        val executablePathBuilder = StringBuilder()
        var escaped = false

        // Handle case where executable path is enclosed in double quotes
        val sequence = if (startsWithQuote) unescapedExecString.substring(1) else unescapedExecString
        for (char in sequence) {
            if (escaped) {
                // A backslash left after unescapeDesktopEntry makes the next character literal, so
                // a quote or space can appear inside the path.
                executablePathBuilder.append(char)
                escaped = false
            } else if (char == '\\') {
                escaped = true
            } else if (startsWithQuote && char == '\"' || !startsWithQuote && char == ' ') {
                break
            } else {
                executablePathBuilder.append(char)
            }
        }
        val executableString = executablePathBuilder.toString()
        return executableString.toPath()
    }
}
