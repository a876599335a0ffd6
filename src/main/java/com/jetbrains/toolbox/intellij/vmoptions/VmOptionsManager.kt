/*
 * Creates readers for a VM options file and runs editor blocks on it, optionally checked against a
 * default heap size and prefixes marked incompatible.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import okio.Path

interface VmOptionsManager {
    data class ValidationRules(
            val defaultXmx: VmOption.Xmx?,
            val incompatibleVmOptionPrefixes: Set<String> = emptySet(),
    )

    suspend fun createProvider(vmOptionsFile: Path): VmOptionsProvider
    suspend fun edit(vmOptionsFile: Path, rules: ValidationRules? = null, block: VmOptionsEditor.() -> Unit): VmOptionsProvider?
}
