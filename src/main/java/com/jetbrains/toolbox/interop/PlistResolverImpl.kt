/*
 * Resolves a macOS app bundle's executable by parsing `Contents/Info.plist`, with external DTD and
 * entity loading turned off. It finds the `CFBundleExecutable` key element and takes the next
 * `string` sibling as the file name. It returns `Contents/MacOS/<name>` only when that file exists
 * and is executable. A missing bundle, a parse exception, a non-plist root, a missing key or an
 * empty name each yield null instead of an exception.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.common.io.isExecutable
import java.io.File
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

internal class PlistResolverImpl(private val fileSystem: FileSystem) : PlistResolver {
    override fun resolveExecutablePath(appDirectory: Path): Path? {
        if (!fileSystem.exists(appDirectory)) {
            return null
        }

        // Converts the okio path to a `java.io.File` for the DOM parser.
        val document = openInfoPlist(appDirectory.toFile()) ?: return null

        val found = findKeys(document, setOf("CFBundleExecutable"))
        val exec = found["CFBundleExecutable"] ?: return null
        // `nextSiblingElement` walks past whitespace text nodes and takes the first following
        // `string` element as the name.
        val executableName = nextSiblingElement(exec, "string")?.textContent
        if (executableName.isNullOrEmpty()) {
            return null
        }
        // For example, `/Applications/Foo.app` with name `Foo` gives
        // `/Applications/Foo.app/Contents/MacOS/Foo`.
        val file = appDirectory / "Contents" / "MacOS" / executableName
        Logger.debug("Resolved bundle executable path $file")
        return if (fileSystem.exists(file) && fileSystem.isExecutable(file)) {
            file
        } else null
    }

    private fun openInfoPlist(bundlePath: File): Document? {
        val plist = getInfoPlistPath(bundlePath)

        val document = try {
            getDocBuilder().parse(plist)
        } catch (e: Exception) {
            return null
        }
        // Well-formed XML whose root element is not `plist` is rejected.
        val rootTagName = document.documentElement.tagName
        if (rootTagName != "plist") {
            return null
        }
        return document
    }

    private fun getInfoPlistPath(bundlePath: File): File {
        return bundlePath / "Contents/Info.plist"
    }

    private fun findKeys(doc: Document, keysToFind: Set<String>): Map<String, Element> {
        val result: MutableMap<String, Element> = LinkedHashMap()
        // `getElementsByTagName` returns all descendants in document order, so keys in nested
        // dicts are also searched, and some may be visited more than once.
        val dictElements = doc.documentElement.getElementsByTagName("dict")
        for (dictElementId in 0 until dictElements.length) {
            val element = dictElements.item(dictElementId) as? Element ?: continue

            val keyElements = element.getElementsByTagName("key")
            for (keyElementId in 0 until keyElements.length) {
                val keyElement = keyElements.item(keyElementId) as? Element ?: continue

                val key = keyElement.textContent
                if (keysToFind.contains(key)) {
                    // A later match for the same key replaces the earlier element, so the last
                    // occurrence in document order wins.
                    result[key] = keyElement
                }
            }
        }
        return result
    }

    private fun getDocBuilder(): DocumentBuilder {
        with(DocumentBuilderFactory.newInstance()) {
            isNamespaceAware = true
            // Stops the parser from fetching the DTD named in the plist's DOCTYPE.
            setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            // Plist files carry a DOCTYPE, so entities are disabled instead of the whole declaration
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            isXIncludeAware = false
            isExpandEntityReferences = false
            return newDocumentBuilder()
        }
    }

    private fun nextSiblingElement(thisElement: Element, name: String): Element? {
        // The walk starts at the element itself, which is a `key` and so never matches `string`.
        var elem = thisElement as Node?
        while (elem != null) {
            if ((elem as? Element)?.tagName == name) {
                return elem
            }
            elem = elem.nextSibling
        }
        return null
    }
}
