/*
 * Reads a plugin's version from the META-INF/plugin.xml descriptor inside a jar in its lib folder,
 * parsing the XML without external entities or DTDs. Jars are tried in listing order; the first
 * jar that has a descriptor decides the result, and jars without one are skipped.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.BuildNumber
import javax.xml.parsers.DocumentBuilderFactory
import java.util.jar.JarFile
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class IntellijPluginVersionDetectorImpl(private val fileSystem: FileSystem): IntellijPluginVersionDetector {

    /**
     * Returns the plugin version
     */
    override fun detectPluginVersion(path: Path): BuildNumber? {
        val pluginFilesDirectory = path.resolve("lib")

        // A lib folder that can't be listed gives null from listOrNull and is handled like an
        // empty one.
        fileSystem.listOrNull(pluginFilesDirectory).let { pluginFiles ->
            if (pluginFiles.isNullOrEmpty()) {
                Logger.error("Couldn't retrieve plugin version for $path. Plugin's directory $pluginFilesDirectory doesn't contain any files")
                return null
            }
            for (plugin in pluginFiles) {
                if (plugin.name.endsWith(".jar")) {
                    var pluginJarFile: JarFile? = null
                    try {
                        // The second argument turns off jar signature verification.
                        pluginJarFile = JarFile(plugin.toFile(), false)
                        // continue moves on to the next jar; the finally block still closes this
                        // one.
                        val pluginInfoXmlZipEntry = pluginJarFile.getEntry("META-INF/plugin.xml") ?: continue
                        val dbFactory = DocumentBuilderFactory.newInstance()
                        // Don't resolve external entities or DTDs from the plugin descriptor
                        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
                        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
                        dbFactory.isXIncludeAware = false
                        dbFactory.isExpandEntityReferences = false
                        val dBuilder = dbFactory.newDocumentBuilder()
                        val doc = pluginJarFile.getInputStream(pluginInfoXmlZipEntry).use { dBuilder.parse(it) }
                        // Takes the first version element in document order; if there is none,
                        // null is returned without trying later jars.
                        return doc.getElementsByTagName("version").item(0)?.textContent?.let { BuildNumber(it) }
                    } catch (t: Throwable) {
                        Logger.error("Couldn't parse `META-INF/plugin.xml` from $plugin")
                        Logger.error(t)
                        // Any throwable from opening, parsing or converting ends the whole scan
                        // with null.
                        return null
                    } finally {
                        pluginJarFile?.close()
                    }
                }
            }
        }
        // Reached when no .jar in lib contains the descriptor.
        return null
    }
}
