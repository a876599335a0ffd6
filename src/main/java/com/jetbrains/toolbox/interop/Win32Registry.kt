package com.jetbrains.toolbox.interop

import okio.Path

interface Win32Registry {

  /**
   * Registry root: one of the two standard hives, or an AppKey opened by loadAppKey.
   */
  sealed interface Hive {
    data object HKLM : Hive
    data object HKCU : Hive
    /**
     * hkey holds the native key handle as a Long. It must be released with closeKey.
     */
    data class AppKey(val hkey: Long) : Hive
  }

  fun readValue(hive: Hive, subKey: String, valueName: String, wow6432: Boolean = false): String?
  fun writeValue(hive: Hive, subKey: String, valueName: String, value: String, wow6432: Boolean = false)
  fun writeValue(hive: Hive, subKey: String, valueName: String, value: Int, wow6432: Boolean = false)

  /**
   * Deletes the specified registry key and subkeys recursively.
   *
   * @param hive Hive
   * @param subKey String
   */
  fun deleteKeyRecursively(hive: Hive, subKey: String)

  /**
   * Deletes a key from the Windows Registry. The key should not have any subkeys.
   *
   * From the MSDN website:
   *
   * The RegDeleteKeyEx function cannot delete a key that has subkeys.
   *
   * @param hive Hive
   * @param subKey String
   */
  fun deleteKey(hive: Hive, subKey: String)
  fun deleteValue(hive: Hive, subKey: String, valueName: String)
  fun listKeys(hive: Hive, subKey: String, wow6432: Boolean = false): List<String>
  fun listValues(hive: Hive, subKey: String, wow6432: Boolean = false): List<String>
  /**
   * Returns null when the hive file cannot be loaded.
   */
  fun loadAppKey(file: Path): Hive.AppKey?

  /**
   * Closes a key opened by [loadAppKey].
   */
  fun closeKey(hkey: Hive.AppKey)
}
