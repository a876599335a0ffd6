/*
 * Parses an XML stream into a DOM Document with external entity and external DTD loading disabled,
 * logging a warning and returning null when the parse fails.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

import java.io.IOException
import java.io.InputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.xml.sax.SAXException

/**
 * parse the XML from the input stream
 */
fun preparseXml(inputStream: InputStream): Document? {
    val documentFactory = DocumentBuilderFactory.newInstance()
    // Don't resolve external entities or DTDs
    documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    documentFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    // Entity references stay as reference nodes and are not replaced by their text.
    documentFactory.isExpandEntityReferences = false
    val documentBuilder = documentFactory.newDocumentBuilder()
    return try {
        documentBuilder.parse(inputStream)
    } catch (e: IOException) {
        Logger.warn(e, "Failed to read the XML input stream")
        null
    } catch (e: SAXException) {
        Logger.warn(e, "Syntax error in XML content")
        null
    } catch (e: Exception) {
        Logger.warn(e, "Unexpected error while parsing XML")
        null
    }
}
