/*
 * Declares a supplier of imported SSH configs, returned grouped as ImportedSshConfigs.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport;

import java.util.List;

public interface ImportedSshConfigProvider {
    List<ImportedSshConfigs> getImportedSshConfigs();
}
