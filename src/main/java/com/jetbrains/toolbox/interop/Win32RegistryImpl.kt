/*
 * Implements the registry interface by passing each read, write, delete and list call straight to
 * Win32Integration with the same hive, subkey, value name and WOW6432 flag. Only app keys go to
 * Advapi32 directly. loadAppKey loads a hive file read-only and keeps the raw native handle as a
 * Long in Hive.AppKey. closeKey rebuilds an HKEY from that number to release it, so each key
 * loaded here needs a matching closeKey call.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinReg
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Base Windows registry implementation
 */
class Win32RegistryImpl : Win32Registry {

  override fun readValue(
    hkey: Win32Registry.Hive,
    subKey: String,
    valueName: String,
    wow6432: Boolean,
  ): String? = Win32Integration.readRegValue(hkey, subKey, valueName, wow6432)

  override fun writeValue(
    hkey: Win32Registry.Hive,
    subKey: String,
    valueName: String,
    value: String,
    wow6432: Boolean,
  ) = Win32Integration.writeRegValue(hkey, subKey, valueName, value, wow6432)

  override fun writeValue(
    hkey: Win32Registry.Hive,
    subKey: String,
    valueName: String,
    value: Int,
    wow6432: Boolean,
  ) = Win32Integration.writeRegValue(hkey, subKey, valueName, value, wow6432)

  override fun deleteKeyRecursively(
    hKey: Win32Registry.Hive,
    subKey: String,
  ) = Win32Integration.deleteRegKeyRecursively(hKey, subKey)

  override fun deleteKey(
    hkey: Win32Registry.Hive,
    subKey: String,
  ) = Win32Integration.deleteRegKey(hkey, subKey)

  override fun deleteValue(
    hkey: Win32Registry.Hive,
    subKey: String,
    valueName: String,
  ) = Win32Integration.deleteRegValue(hkey, subKey, valueName)

  override fun listKeys(
    hkey: Win32Registry.Hive,
    subKey: String,
    wow6432: Boolean,
  ): List<String> = Win32Integration.listRegKeys(hkey, subKey, wow6432)

  override fun listValues(
    hkey: Win32Registry.Hive,
    subKey: String,
    wow6432: Boolean,
  ): List<String> = Win32Integration.listRegValues(hkey, subKey, wow6432)

  override fun loadAppKey(file: Path): Win32Registry.Hive.AppKey? {
    val regValue = WinReg.HKEYByReference()
    // RegLoadAppKey returns a Win32 status code, where zero means success. The two trailing zeros
    // are its options and reserved arguments.
    val result = Advapi32.INSTANCE.RegLoadAppKey(
      file.toString(),
      regValue,
      WinNT.KEY_READ,
      0,
      0
    )
    // On a non-zero status the handle is never read and null is returned, so callers must handle a
    // failed load.
    return if (result == 0) Win32Registry.Hive.AppKey(Pointer.nativeValue(regValue.value.pointer)) else null
  }

  override fun closeKey(hkey: Win32Registry.Hive.AppKey) {
    // The Long saved by loadAppKey becomes a constant pointer again to form the HKEY being closed.
    val result = Advapi32.INSTANCE.RegCloseKey(WinReg.HKEY(Pointer.createConstant(hkey.hkey)))
    // A failed close is only logged with its status code; nothing is thrown to the caller.
    if (result != 0) {
      Logger.error("Failed to close private registry app key: $result")
    }
  }
}
