/*
 * Declares a factory building an ImportedSshConfigProvider for a given source string.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport;

public interface OpenSshImportedConfigsProviderFactory {
    ImportedSshConfigProvider create(String source);
}
