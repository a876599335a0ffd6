/*
 * Immutable record pairing an id and alias with SSH connection info and a list of recent project
 * stubs.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport;

import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo;
import com.jetbrains.toolbox.gateway.ProjectStub;

import java.util.List;

public record ImportedSshConfig(String id, String alias, SshConnectionInfo sshConnectionInfo, List<ProjectStub> recentProjects) {
}
