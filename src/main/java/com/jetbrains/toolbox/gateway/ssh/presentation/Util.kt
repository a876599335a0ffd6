/*
 * Builds a short display name of the form user@host:port from SSH connection info, leaving out the
 * user, the AWS host suffix or the port in the cases checked below.
 */
package com.jetbrains.toolbox.gateway.ssh.presentation

import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo

fun SshConnectionInfo.defaultPresentableName(): String {
    var resultName: String? = userName
    var resultHost: String = host
    var resultPort: String = port.toString()
    // For these AWS users the name is hidden and the suffix trimmed, so ubuntu at
    // ip-1.compute.amazonaws.com on port 22 becomes just ip-1.
    if (userName == "ec2-user" ||  /* ubuntu images (AWS-based for example) */
        (userName == "ubuntu" && host.contains("compute.amazonaws.com"))
    ) {
        resultName = ""
        resultHost = resultHost.removeSuffix(".compute.amazonaws.com")
    }
    // A user name that matches the local account, ignoring case, is also left out.
    if (resultName != null && resultName.equals(System.getProperty("user.name"), ignoreCase = true)) {
        resultName = ""
    }
    // Port 0 and the SSH default 22 add nothing, so they are dropped.
    if (resultPort == "0" || resultPort == "22") {
        resultPort = ""
    }

    return buildString {
        if (!resultName.isNullOrEmpty()) {
            append(resultName)
            append("@")
        }
        append(resultHost)
        if (resultPort.isNotEmpty()) {
            append(":")
            append(resultPort)
        }
    }
}
