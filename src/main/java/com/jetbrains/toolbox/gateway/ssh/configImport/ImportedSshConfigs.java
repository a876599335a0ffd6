/*
 * Immutable record grouping imported SSH configs under a source and source label.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport;

import java.util.List;

public record ImportedSshConfigs(String source, String sourceLabel, List<ImportedSshConfig> configs) {
}
