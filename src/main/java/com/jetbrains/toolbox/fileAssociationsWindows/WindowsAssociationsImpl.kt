/*
 * Keeps a per-user (HKCU) Windows registration of an executable: a quoted shell open command and a
 * FriendlyAppName, both written under `Classes\<progId>` and again under
 * `Classes\Applications\<progId>`, plus per-extension `OpenWithProgids` entries.
 * `checkOpenableApp` rebuilds the command with the same `createArgsString` and compares it with
 * what is stored, so writing and checking must format the command identically. After changing
 * associations, callers can use `notifyShellAboutChangedAssociations` so the shell refreshes them.
 */
package com.jetbrains.toolbox.fileAssociationsWindows

import com.jetbrains.toolbox.fileAssociationsWindows.OpenableAppRegistration.FULL
import com.jetbrains.toolbox.fileAssociationsWindows.OpenableAppRegistration.NOT_REGISTERED_AT_ALL
import com.jetbrains.toolbox.fileAssociationsWindows.OpenableAppRegistration.PARTIAL
import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.interop.Win32Registry.Hive.HKCU
import com.jetbrains.toolbox.interop.Win32Shell32
import com.sun.jna.Pointer
import java.io.FileNotFoundException
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * This class works with Windows registry and ensures correct app registration + it's associations
 */
internal class WindowsAssociationsImpl(
	private val win32Registry: Win32Registry,
	private val win32Shell32: Win32Shell32,
	private val fileSystem: FileSystem
) : WindowsAssociations {

	/**
	 * Toolbox's default app args are "%1" - one argument as a file path
	 */
	private val defaultArgs = listOf("%1")

	/**
	 * Canonicalizing turns `exePath` into an absolute path; if the file does not exist, nothing is
	 * written and the method only logs a warning.
	 */
	override fun registerOpenableApp(progId: String, exePath: Path, args: List<String>?, friendlyAppName: String) {
		val exeAbsolutePath = try {
			fileSystem.canonicalize(exePath)
		} catch (e: FileNotFoundException) {
			Logger.warn("Cannot register app $exePath because it doesn't exist")
			return
		}
		// Example: exe `C:\Tools\app.exe` with null args gives `"C:\Tools\app.exe" "%1"`.
		val command = "\"$exeAbsolutePath\" ${createArgsString(args)}"

		// The empty value name writes the key's default value, which is where the shell reads the
		// open command.
		win32Registry.writeValue(HKCU, "SOFTWARE\\Classes\\$progId\\shell\\open\\command", "", command)
		win32Registry.writeValue(HKCU, "SOFTWARE\\Classes\\Applications\\$progId\\shell\\open\\command", "", command)


		//register FriendlyAppName
		win32Registry.writeValue(HKCU, "SOFTWARE\\Classes\\$progId", "FriendlyAppName", friendlyAppName)
		win32Registry.writeValue(HKCU, "SOFTWARE\\Classes\\$progId\\shell\\open", "FriendlyAppName", friendlyAppName)
		//the same under "Applications\\$progId"
		win32Registry.writeValue(HKCU, "SOFTWARE\\Classes\\Applications\\$progId", "FriendlyAppName", friendlyAppName)
		win32Registry.writeValue(HKCU, "SOFTWARE\\Classes\\Applications\\$progId\\shell\\open", "FriendlyAppName", friendlyAppName)
	}

	/**
	 * Result order: NOT_REGISTERED_AT_ALL if neither key exists, PARTIAL if only one exists, then
	 * NOT_REGISTERED_AT_ALL if the exe is gone, PARTIAL on the first of six mismatched values,
	 * otherwise FULL.
	 */
	override fun checkOpenableApp(progId: String, exePath: Path, args: List<String>?, friendlyAppName: String): OpenableAppRegistration {
		fun Boolean.toInt() = if (this) 1 else 0

		//how many places hold our progId in registry (max - 2)
		val countOrOtherwiseNonExistingProgIdRegisteredEntries =
			win32Registry.listKeys(HKCU, "SOFTWARE\\Classes").contains(progId).toInt() +
				win32Registry.listKeys(HKCU, "SOFTWARE\\Classes\\Applications").contains(progId).toInt()
		// Each `toInt` term is 0 or 1, so the count is 0, 1 or 2.
		if (countOrOtherwiseNonExistingProgIdRegisteredEntries == 0) {
			return NOT_REGISTERED_AT_ALL
		}
		if (countOrOtherwiseNonExistingProgIdRegisteredEntries == 1) {
			//progId is registered in only one of the two places
			return PARTIAL
		}

		// A missing executable reports NOT_REGISTERED_AT_ALL even when both progId keys are
		// present.
		val exeAbsolutePath = try {
			fileSystem.canonicalize(exePath)
		} catch (e: FileNotFoundException) {
			return NOT_REGISTERED_AT_ALL
		}
		val command = "\"$exeAbsolutePath\" ${createArgsString(args)}"

		// A value that `readValue` cannot find also fails this comparison and yields PARTIAL.
		if (win32Registry.readValue(HKCU, "SOFTWARE\\Classes\\$progId\\shell\\open\\command", "") != command
		) {
			return PARTIAL
		}
		if (win32Registry.readValue(HKCU, "SOFTWARE\\Classes\\Applications\\$progId\\shell\\open\\command", "") != command
		) {
			return PARTIAL
		}
		if (win32Registry.readValue(HKCU, "SOFTWARE\\Classes\\$progId", "FriendlyAppName") != friendlyAppName
		) {
			return PARTIAL
		}
		if (win32Registry.readValue(HKCU, "SOFTWARE\\Classes\\$progId\\shell\\open", "FriendlyAppName") != friendlyAppName
		) {
			return PARTIAL
		}
		if (win32Registry.readValue(HKCU, "SOFTWARE\\Classes\\Applications\\$progId", "FriendlyAppName") != friendlyAppName
		) {
			return PARTIAL
		}
		if (win32Registry.readValue(HKCU, "SOFTWARE\\Classes\\Applications\\$progId\\shell\\open", "FriendlyAppName") != friendlyAppName
		) {
			return PARTIAL
		}
		return FULL
	}

	/**
	 * Removes only the two progId trees; extension `OpenWithProgids` entries stay until
	 * `removeAppFromExtensionHandlers` is called.
	 */
	override fun deregisterOpenableApp(progId: String) {
		win32Registry.deleteKeyRecursively(HKCU, "SOFTWARE\\Classes\\Applications\\$progId")
		win32Registry.deleteKeyRecursively(HKCU, "SOFTWARE\\Classes\\$progId")
	}

	/**
	 * Each argument is wrapped in quotes, e.g. `["--open", "%1"]` becomes `"--open" "%1"`, and
	 * null falls back to `defaultArgs`.
	 */
	internal fun createArgsString(args: List<String>?): String {
		return (args ?: defaultArgs).joinToString(" ") {
			"\"$it\""
		}
	}

	override fun addAppToExtensionHandlers(progId: String, extensionWithoutDot: String) {
		// The progId is stored as a value name with empty data; `checkExtensionHandler` tests only
		// that the value exists.
		win32Registry.writeValue(HKCU, "SOFTWARE\\Classes\\.$extensionWithoutDot\\OpenWithProgids", progId, "")
	}

	override fun checkExtensionHandler(progId: String, extensionWithoutDot: String): Boolean {
		return win32Registry.readValue(HKCU, "SOFTWARE\\Classes\\.$extensionWithoutDot\\OpenWithProgids", progId) != null
	}

	override fun removeAppFromExtensionHandlers(progId: String, extensionWithoutDot: String) {
		win32Registry.deleteValue(HKCU, "SOFTWARE\\Classes\\.$extensionWithoutDot\\OpenWithProgids", progId)
	}

	/**
	 * Tells the shell that file associations have changed
	 */
	override fun notifyShellAboutChangedAssociations() {
		// Both item arguments to `SHChangeNotify` are null pointers, as required for an
		// association-changed notification.
		val nullptr = Pointer.createConstant(0)
		win32Shell32.SHChangeNotify(Win32Shell32.SHCNE_ASSOCCHANGED, Win32Shell32.SHCNF_IDLIST, nullptr!!, nullptr)
	}
}
