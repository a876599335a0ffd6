package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

import com.jetbrains.toolbox.common.extensions.NodeListExtensions.toIterable
import java.io.InputStream
import org.w3c.dom.Node

private const val SSH_CONFIG_ENTRY_KEY: String = "sshConfig"

/**
 * SSH configurations parser
 */
object IntellijSshConfigsParser {

    /**
     * parse the XML content and fetch the SSH configurations
     *
     * eg.
     * ```
     * <component name="SshConfigs">
     *   <configs>
     *     <sshConfig host="example.com" id="connection" port="22" username="test" keyPath="/home/test/.ssh/id" customName="name" />
     *   </configs>
     * </component>
     * ```
     */
    fun parse(inputStream: InputStream): List<IntellijSshConfig> {
        // Unreadable or malformed XML gives an empty list. An entry without id, host, port or
        // username is dropped.
        val document = preparseXml(inputStream) ?: return emptyList()
        return document.getElementsByTagName(SSH_CONFIG_ENTRY_KEY).toIterable().mapNotNull { node ->
            val id = node.attribute("id")
            val host = node.attribute("host")
            val port = node.attribute("port")?.toIntOrNull()
            val username = node.attribute("username")
            if (id != null && host != null && port != null && username != null) {
                IntellijSshConfig(id, node.attribute("customName"), host, port, username, node.attribute("keyPath"))
            } else {
                null
            }
        }
    }

    private fun Node.attribute(name: String): String? = attributes?.getNamedItem(name)?.nodeValue
}
