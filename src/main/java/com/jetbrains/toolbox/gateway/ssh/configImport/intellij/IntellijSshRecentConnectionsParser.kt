/*
 * Turns the XML of recent SSH connections into IntellijSshRecentConnections objects. parse gets a
 * DOM tree from preparseXml, then builds one connection per LocalRecentConnectionState element,
 * each holding RecentProjectState entries that in turn hold a RecentProjectInstalledIde. At every
 * level, optionsAsMap indexes child elements by their name attribute and getOptionValue reads
 * their value attribute. An element missing a required option is dropped instead of failing the
 * parse, and an unreadable document gives an empty list.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

import com.jetbrains.toolbox.common.extensions.NodeListExtensions.toIterable
import java.io.InputStream
import kotlinx.datetime.Instant
import org.w3c.dom.Document
import org.w3c.dom.Node

private const val RECENT_CONNECTION_ENTRY_KEY: String = "LocalRecentConnectionState"

private const val CONFIG_ID_OPTION_DISCRIMINATOR: String = "configId"

private const val NAME_ATTRIBUTE: String = "name"

private const val LIST_NAME: String = "list"

private const val VALUE_ATTRIBUTE_KEY: String = "value"

private const val PROJECTS_OPTION_DISCRIMINATOR: String = "projects"

private const val RECENT_PROJECT_INSTALLED_IDE_NAME: String = "RecentProjectInstalledIde"

/**
 * Recent connection parser
 */
object IntellijSshRecentConnectionsParser {

    /**
     * parse the XML content and fetch the recent connection per IDE
     * 
     * eg. 
     * ```
     * <component name="SshLocalRecentConnections">
     *     <LocalRecentConnectionState>
     *       <option name="configId" value="connection" />
     *       <option name="projects">
     *         <list>
     *           <RecentProjectState>
     *             <option name="date" value="1709306702338" />
     *             <option name="productCode" value="WS" />
     *             <option name="projectPath" value="/home/test/Code/test" />
     *           </RecentProjectState>
     *         </list>
     *       </option>
     *     </LocalRecentConnectionState>
     *   </component>
     * ```
     */
    fun parse(inputStream: InputStream): List<IntellijSshRecentConnections> {
        // When preparseXml returns null after a read or syntax failure, the result is an empty
        // list, so callers never see parse exceptions.
        return preparseXml(inputStream)?.let { parseDocument(it) } ?: emptyList()
    }

    private fun parseDocument(document: Document): List<IntellijSshRecentConnections> {
        // getElementsByTagName matches at any depth, so entries are found whatever element
        // encloses them.
        return document.getElementsByTagName(RECENT_CONNECTION_ENTRY_KEY).toIterable().mapNotNull { node ->
            val (connectionId, recentConnections) = node.optionsAsMap().let {
                val connectionId = it[CONFIG_ID_OPTION_DISCRIMINATOR]?.getOptionValue()
                // Only the first list child of the projects option is read; whitespace text nodes
                // and invalid entries in it become null in parseProject and are skipped.
                val recentConnections = it[PROJECTS_OPTION_DISCRIMINATOR]?.childNodes?.toIterable()?.firstOrNull { it.nodeName == LIST_NAME }
                    ?.childNodes?.toIterable()?.mapNotNull { projectState -> projectState.parseProject() }
                connectionId to recentConnections
            }

            // A connection is dropped only if configId or the list is missing; a list with no
            // valid projects still yields a connection with an empty projects list.
            if (connectionId != null && recentConnections != null) {
                IntellijSshRecentConnections(
                    configId = connectionId,
                    projects = recentConnections
                )
            } else {
                null
            }
        }
    }

    private fun Node.parseProject(): RecentProjectState? {
        val options = this.optionsAsMap()
        // The date is epoch milliseconds, so 1709306702338 becomes an Instant in March 2024; a
        // non-numeric value makes toLongOrNull return null and drops the project.
        val date = options["date"]?.getOptionValue()?.toLongOrNull()
        val productCode = options["productCode"]?.getOptionValue()
        val projectPath = options["projectPath"]?.getOptionValue()
        // projectPathLink is the only optional field; the other four must all be present for the
        // project to be kept.
        val projectPathLink = options["projectPathLink"]?.getOptionValue()
        val latestUsedIde =
            options["latestUsedIde"]?.childNodes?.toIterable()?.firstOrNull { it.nodeName == RECENT_PROJECT_INSTALLED_IDE_NAME }
                ?.parseInstalledIde()

        return if (date != null && projectPath != null && productCode != null && latestUsedIde != null) {
            RecentProjectState(
                projectPath = projectPath,
                projectPathLink = projectPathLink,
                productCode = productCode,
                latestUsedIde = latestUsedIde,
                date = Instant.fromEpochMilliseconds(date)
            )
        } else {
            null
        }
    }

    private fun Node.parseInstalledIde(): RecentProjectInstalledIde? {
        // The array is destructured by position, so the order of the three lookups must match the
        // names on the left.
        val (buildNumber, pathToIde, productCode) = optionsAsMap().let {
            arrayOf(
                it["buildNumber"]?.getOptionValue(),
                it["pathToIde"]?.getOptionValue(),
                it["productCode"]?.getOptionValue()
            )
        }

        return if (buildNumber != null && pathToIde != null && productCode != null) {
            RecentProjectInstalledIde(
                productCode = productCode,
                buildNumber = buildNumber,
                pathToIde = pathToIde
            )
        } else {
            null
        }
    }

    /**
     * Child nodes without attributes, such as text nodes, or without a name attribute are skipped;
     * if two options share a name, toMap keeps the later one.
     */
    private fun Node.optionsAsMap(): Map<String, Node> =
        this.childNodes.toIterable().mapNotNull { node ->
            node.attributes?.getNamedItem(NAME_ATTRIBUTE)?.nodeValue?.let {
                it to node
            }
        }.toMap()

    /**
     * Returns null when the value attribute is absent; an empty value attribute is returned as-is.
     */
    private fun Node.getOptionValue(): String? = this.attributes?.getNamedItem(VALUE_ATTRIBUTE_KEY)?.nodeValue
}
