/*
 * Reaches the Windows registry, shell, shortcuts, icons and processes for the app, mostly through
 * JNA's Advapi32Util, Shell32 and Kernel32 plus the native interop library. Every registry helper
 * turns a Hive into a WinReg handle with hkey() and picks a registry view with access(). Autorun
 * and protocol-handler entries are built on writeRegValue, deleteRegValue and
 * deleteRegKeyRecursively under HKCU. Shortcut and autorun names come from the application
 * executable's file name, so those calls throw when OS.applicationExecutable is null.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.platform.image.ImageData
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.WString
import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.ShellAPI
import com.sun.jna.platform.win32.ShlObj
import com.sun.jna.platform.win32.Shell32
import com.sun.jna.platform.win32.Shell32Util
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.platform.win32.WinUser
import com.sun.jna.ptr.PointerByReference
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Path
import javax.imageio.ImageIO
import javax.swing.filechooser.FileSystemView
import okio.Path.Companion.toOkioPath

/**
 * The Windows registry, shell and process calls of the app, through the Win32 API and the native
 * interop library. Only reached on Windows.
 */
object Win32Integration : Win32Processes {
    /**
     * Per-user Run key: each value there is a command line started at logon.
     */
    private const val RUN_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Run"
    /**
     * Per-user class registrations; a subkey named after a URL scheme registers that scheme for
     * the current user only.
     */
    private const val CLASSES_KEY = "Software\\Classes"
    /**
     * Windows' FILE_ATTRIBUTE_NORMAL; set on its own it replaces every other attribute flag.
     */
    private const val FILE_ATTRIBUTE_NORMAL = 0x80

    /** A shortcut (.lnk) file as the native library reads it. */
    @Structure.FieldOrder("target")
    class LnkInfo : Structure() {
        @JvmField
        var target: String = ""
    }

    /**
     * The when has no else branch, so every Hive case must map here; AppKey wraps its raw handle
     * value as a pointer without opening anything.
     */
    private fun Win32Registry.Hive.hkey(): WinReg.HKEY = when (this) {
        Win32Registry.Hive.HKLM -> WinReg.HKEY_LOCAL_MACHINE
        Win32Registry.Hive.HKCU -> WinReg.HKEY_CURRENT_USER
        is Win32Registry.Hive.AppKey -> WinReg.HKEY(Pointer.createConstant(hkey))
    }

    /**
     * 0 keeps the default registry view; true forces the 32-bit view, e.g. read as KEY_READ or
     * KEY_WOW64_32KEY.
     */
    private fun access(wow6432: Boolean) = if (wow6432) WinNT.KEY_WOW64_32KEY else 0

    /**
     * Null means the value is absent in the chosen view; data that isn't a string comes back
     * through toString.
     */
    fun readRegValue(hive: Win32Registry.Hive, subKey: String, valueName: String, wow6432: Boolean = false): String? {
        val hkey = hive.hkey()
        if (!Advapi32Util.registryValueExists(hkey, subKey, valueName, access(wow6432))) return null
        // Read through a key opened in the same registry view as the check above.
        val key = Advapi32Util.registryGetKey(hkey, subKey, WinNT.KEY_READ or access(wow6432)).value
        // The finally closes the opened key even when the read throws.
        try {
            return Advapi32Util.registryGetValue(key, null, valueName)?.toString()
        } finally {
            Advapi32Util.registryCloseKey(key)
        }
    }

    /**
     * The key is created first, because setting a value needs an existing key; creating a key that
     * already exists is harmless.
     */
    fun writeRegValue(hive: Win32Registry.Hive, subKey: String, valueName: String, value: String, wow6432: Boolean = false) {
        Advapi32Util.registryCreateKey(hive.hkey(), subKey, access(wow6432))
        Advapi32Util.registrySetStringValue(hive.hkey(), subKey, valueName, value, access(wow6432))
    }

    /**
     * Same as the string overload but stores a DWORD.
     */
    fun writeRegValue(hive: Win32Registry.Hive, subKey: String, valueName: String, value: Int, wow6432: Boolean = false) {
        Advapi32Util.registryCreateKey(hive.hkey(), subKey, access(wow6432))
        Advapi32Util.registrySetIntValue(hive.hkey(), subKey, valueName, value, access(wow6432))
    }

    /**
     * Depth-first: children go before their parent, so foo\shell\open\command is deleted, then
     * open, then shell, then foo. Like deleteRegKey and deleteRegValue, it works only in the
     * default registry view.
     */
    fun deleteRegKeyRecursively(hive: Win32Registry.Hive, subKey: String) {
        if (!Advapi32Util.registryKeyExists(hive.hkey(), subKey)) return
        // Subkey names are relative, so each one is joined to subKey with a backslash.
        listRegKeys(hive, subKey).forEach { deleteRegKeyRecursively(hive, "$subKey\\$it") }
        deleteRegKey(hive, subKey)
    }

    /**
     * Does nothing when the key is missing.
     */
    fun deleteRegKey(hive: Win32Registry.Hive, subKey: String) {
        if (Advapi32Util.registryKeyExists(hive.hkey(), subKey)) Advapi32Util.registryDeleteKey(hive.hkey(), subKey)
    }

    /**
     * Does nothing when the value is missing.
     */
    fun deleteRegValue(hive: Win32Registry.Hive, subKey: String, valueName: String) {
        if (Advapi32Util.registryValueExists(hive.hkey(), subKey, valueName)) {
            Advapi32Util.registryDeleteValue(hive.hkey(), subKey, valueName)
        }
    }

    /**
     * Only the direct subkey names; deeper levels need further calls.
     */
    fun listRegKeys(hive: Win32Registry.Hive, subKey: String, wow6432: Boolean = false): List<String> =
        Advapi32Util.registryGetKeys(hive.hkey(), subKey, access(wow6432)).toList()

    /**
     * Only the value names; their data is dropped.
     */
    fun listRegValues(hive: Win32Registry.Hive, subKey: String, wow6432: Boolean = false): List<String> =
        Advapi32Util.registryGetValues(hive.hkey(), subKey, access(wow6432)).keys.toList()

    /** The environment that a new process of the current user gets, without this process's changes. */
    val currentUserEnvironment: Map<String, String>
        get() {
            // The current process's token identifies the user whose default environment is built.
            val token = WinNT.HANDLEByReference()
            // check throws IllegalStateException carrying the Win32 error code.
            check(Advapi32.INSTANCE.OpenProcessToken(Kernel32.INSTANCE.GetCurrentProcess(), WinNT.TOKEN_QUERY, token)) {
                "OpenProcessToken failed: ${Kernel32.INSTANCE.GetLastError()}"
            }
            // The nested finally blocks run inner first, so the environment block is destroyed
            // before the token is closed.
            try {
                val block = PointerByReference()
                // false builds the block from the user's defaults without inheriting this
                // process's variables.
                check(Win32Userenv.INSTANCE.CreateEnvironmentBlock(block, token.value, false)) {
                    "CreateEnvironmentBlock failed: ${Kernel32.INSTANCE.GetLastError()}"
                }
                try {
                    // The block is parsed into a Java map here, which must finish before the
                    // finally frees it.
                    return Kernel32Util.getEnvironmentVariables(block.value, 0)
                } finally {
                    Win32Userenv.INSTANCE.DestroyEnvironmentBlock(block.value)
                }
            } finally {
                Kernel32.INSTANCE.CloseHandle(token.value)
            }
        }

    /** Starts [path] as administrator, after the system's consent prompt. */
    fun runProcessElevated(path: File, arguments: List<String>, workingDir: File): ProcessHandle? {
        // SEE_MASK_NOCLOSEPROCESS makes the call fill hProcess, and the runas verb asks for
        // elevation.
        val info = ShellAPI.SHELLEXECUTEINFO().apply {
            fMask = Shell32.SEE_MASK_NOCLOSEPROCESS
            lpVerb = "runas"
            lpFile = path.path
            // Arguments with whitespace are quoted, e.g. ["--dir", "C:\Program Files"] becomes
            // --dir "C:\Program Files".
            lpParameters = arguments.joinToString(" ") { if (it.any(Char::isWhitespace)) "\"$it\"" else it }
            lpDirectory = workingDir.path
            nShow = WinUser.SW_SHOWNORMAL
        }
        // Null when ShellExecuteEx reports failure.
        if (!Shell32.INSTANCE.ShellExecuteEx(info)) return null
        // hProcess can be null; ProcessHandle.of is empty when the pid no longer exists, and both
        // cases give null.
        return info.hProcess?.let { ProcessHandle.of(Kernel32.INSTANCE.GetProcessId(it).toLong()).orElse(null) }
    }

    /**
     * Throws IllegalStateException when OS.applicationExecutable is null; every name, shortcut and
     * autorun member below goes through it.
     */
    private val applicationExecutable: Path get() = checkNotNull(OS.applicationExecutable) { "The application executable is unknown" }

    /**
     * Drops only the last extension: app.exe gives app, and a name without a dot stays whole.
     */
    private val applicationName: String get() = applicationExecutable.fileName.toString().substringBeforeLast('.')

    /**
     * The current user's Start Menu Programs folder, e.g. app.exe gives Programs\app.lnk.
     */
    private val startMenuShortcut: File
        get() = File(Shell32Util.getFolderPath(ShlObj.CSIDL_PROGRAMS), "$applicationName.lnk")

    /**
     * The boolean result from the native library is discarded.
     */
    fun ensureStartMenuShortcut() {
        ensureShortcut(startMenuShortcut.path, applicationName, applicationExecutable.toString())
    }

    fun removeStartMenuShortcut() {
        removeShortcut(startMenuShortcut.path)
    }

    /**
     * The quotes keep a path with spaces as one argument, and --minimize is passed on each logon
     * start. Writing again overwrites the value of the same name.
     */
    fun ensureAutoRunEntry() {
        writeRegValue(Win32Registry.Hive.HKCU, RUN_KEY, applicationName, "\"$applicationExecutable\" --minimize")
    }

    fun removeAutoRunEntry() {
        deleteRegValue(Win32Registry.Hive.HKCU, RUN_KEY, applicationName)
    }

    /** Makes links of [scheme] open [executable], which gets the link as its argument. */
    fun registerProtocolHandler(scheme: String, executable: Path) {
        // Under HKCU, so only the current user is affected.
        val key = "$CLASSES_KEY\\$scheme"
        // The empty value name writes the key's default value.
        writeRegValue(Win32Registry.Hive.HKCU, key, "", "URL:$scheme")
        // An empty "URL Protocol" value is what marks the key as a URL scheme for Windows.
        writeRegValue(Win32Registry.Hive.HKCU, key, "URL Protocol", "")
        // %1 is replaced by the clicked link. For scheme foo, shell\open\command holds
        // "C:\x\app.exe" "%1".
        writeRegValue(Win32Registry.Hive.HKCU, "$key\\shell\\open\\command", "", "\"$executable\" \"%1\"")
    }

    /**
     * Removes the whole tree written by registerProtocolHandler, command key included.
     */
    fun unregisterProtocolHandler(scheme: String) {
        deleteRegKeyRecursively(Win32Registry.Hive.HKCU, "$CLASSES_KEY\\$scheme")
    }

    /**
     * WString hands the path to the native library as a wide (UTF-16) string.
     */
    fun openExplorerAndSelect(path: String): Boolean = NativeInteropWin32.INSTANCE.openExplorerAndSelect(WString(path))

    fun isUnrestrictedConnection(): Boolean = NativeInteropWin32.INSTANCE.isUnrestrictedConnection()

    fun ensureShortcut(shortcutPath: String, description: String, targetPath: String): Boolean =
        NativeInteropWin32.INSTANCE.createLnkFile(WString(shortcutPath), WString(targetPath), WString(targetPath), WString(description))

    /**
     * File.delete gives false when the file is missing or can't be removed; it doesn't throw.
     */
    fun removeShortcut(shortcutPath: String): Boolean = File(shortcutPath).delete()

    /**
     * The native struct is copied into a JVM-owned LnkInfo before freeLnkInfo releases it, so the
     * result never points at freed memory.
     */
    fun readShortcutTarget(shortcut: File): LnkInfo {
        val info = NativeInteropWin32.INSTANCE.readLnkFile(WString(shortcut.path))
        val copy = LnkInfo().apply { target = info.target }
        NativeInteropWin32.INSTANCE.freeLnkInfo(info)
        return copy
    }

    /** Clears the read-only, hidden and system flags of [file]. */
    fun setFileAttributesNormal(file: File): Boolean =
        Kernel32.INSTANCE.SetFileAttributes(file.path, WinDef.DWORD(FILE_ATTRIBUTE_NORMAL.toLong()))

    /** Splits a command line the way Windows programs do. */
    fun convertStringToArgList(commandLine: String): List<String> = Shell32Util.CommandLineToArgv(commandLine).toList()

    /** An .ico file beside [executablePath] with its name, e.g. idea.ico for idea64.exe, if there is one. */
    fun getExternalIconPathForExecutable(executablePath: String): String? {
        // With no parent folder, parentFile is null and File(null, name) resolves against the
        // working directory.
        val executable = File(executablePath)
        val name = executable.nameWithoutExtension
        // idea64 yields candidates idea64.ico then idea.ico, and the first existing file wins;
        // without a 64 suffix, the same name is checked twice.
        return listOf(name, name.removeSuffix("64"))
            .map { File(executable.parentFile, "$it.ico") }
            .firstOrNull { it.isFile }
            ?.path
    }

    /** The icon that the shell shows for [executable], as PNG. */
    fun extractIcon(executable: File): ImageData? {
        // Null when the shell provides no icon.
        val icon = FileSystemView.getFileSystemView().getSystemIcon(executable) ?: return null
        // ARGB keeps the icon's transparency at its own size.
        val image = BufferedImage(icon.iconWidth, icon.iconHeight, BufferedImage.TYPE_INT_ARGB)
        image.createGraphics().apply { icon.paintIcon(null, this, 0, 0) }.dispose()
        // Encodes the image in memory as PNG bytes.
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        return ImageData(bytes, ImageData.Type.PNG)
    }

    /**
     * Processes whose command path the JVM can't obtain are skipped by mapNotNull.
     */
    override fun listProcesses(): List<Pair<Pid, okio.Path>> =
        ProcessHandle.allProcesses().toList().mapNotNull { process ->
            process.info().command().map { Pid(process.pid()) to File(it).toOkioPath() }.orElse(null)
        }
}
