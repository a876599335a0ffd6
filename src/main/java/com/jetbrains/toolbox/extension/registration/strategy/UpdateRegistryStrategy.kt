/*
 * Registers by storing the manifest path as a string value under the given key in
 * HKEY_CURRENT_USER, and deregisters by deleting that key. The manifest file itself is not read or
 * written here.
 */
package com.jetbrains.toolbox.extension.registration.strategy

import com.jetbrains.toolbox.interop.Win32Registry
import okio.Path
import org.tinylog.kotlin.Logger

class UpdateRegistryStrategy(
    private val win32Registry: Win32Registry,
    private val key: String
) : RegistrationStrategy {
    override fun onRegister(manifestFile: Path) {
        Logger.debug("Adding manifest file to the Windows Registry: HKEY_CURRENT_USER\\${key}='${manifestFile}'")
        win32Registry.writeValue(Win32Registry.Hive.HKCU, key, "", manifestFile.toString())
    }

    override fun onDeregister(manifestFile: Path) {
        Logger.debug("Removing manifest from the Windows Registry: HKEY_CURRENT_USER\\${key}")
        // Deletes the whole key and all its subkeys, not only the value written by onRegister.
        win32Registry.deleteKeyRecursively(Win32Registry.Hive.HKCU, key)
    }
}
