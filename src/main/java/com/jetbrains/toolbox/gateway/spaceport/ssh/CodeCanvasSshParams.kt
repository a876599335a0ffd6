/*
 * Builds localized UI descriptions from an SshConnectionParams, interleaving translated
 * instruction text with literal commands or config snippets as DescriptionTree code items. Both
 * builders return null rather than a partial list when the values they need are absent, so a
 * caller can leave the section out.
 */
package com.jetbrains.toolbox.gateway.spaceport.ssh

import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.gateway.spaceport.SshConnectionParams

/**
 * Yields four items, an ssh-add hint followed by the connection command, or null when no
 * connection string is set.
 */
fun SshConnectionParams.sshConnectionString(i18n: LocalizableStringFactory): List<DescriptionTree>? {
    if (sshConnectionStringVal == null) return null
    return listOf(
        DescriptionTree.Text(i18n.ptrl("Ensure your private key is added to the SSH agent. Otherwise, run:")),
        DescriptionTree.Code("ssh-add ~/.ssh/id_rsa # adjust the path to the private key as needed"),
        DescriptionTree.Text(i18n.ptrl("To connect to the dev environment, run:")),
        DescriptionTree.Code(sshConnectionStringVal),
    )
}

fun SshConnectionParams.fullSSHDescription(i18n: LocalizableStringFactory): List<DescriptionTree>? {
    // All three values must be present; if any one is null, the whole six-item section is dropped.
    if (configFileHostEntryVal != null && sshShortConnectionStringVal != null && sshForwardPortStringVal != null) {
        return listOf(
            DescriptionTree.Text(i18n.ptrl("You can manually add the following host configuration to your ~/.ssh/config file:")),
            DescriptionTree.Code(configFileHostEntryVal),
            DescriptionTree.Text(i18n.ptrl("After this, you can connect to the dev environment with:")),
            DescriptionTree.Code(sshShortConnectionStringVal),
            DescriptionTree.Text(i18n.ptrl("To forward a port on your local machine to a dev environment's port:")),
            DescriptionTree.Code(sshForwardPortStringVal),
        )
    }
    return null
}
