/*
 * Works out whether the machine's CPU is ARM64 or x86-64, and counts it as ARM64 even when this
 * process is translated on macOS or runs under WoW64 on an ARM64 Windows host. cpuArch is computed
 * once, on first access, from isArm. isArm joins JNA's own ARM check with isRunningUnderEmulator.
 * On Windows that check loads Kernel32 through JNA and asks IsWow64Process2 for the native machine
 * type.
 */
package com.jetbrains.toolbox.platform

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.interop.Win32Kernel32
import com.sun.jna.Native
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.win32.W32APIOptions
import org.tinylog.kotlin.Logger

object Platform {
    val cpuArch by lazy {
        if (isArm()) CpuArch.ARM64 else CpuArch.X86_64
    }


    private fun isArm(): Boolean {
        return com.sun.jna.Platform.isARM() || isRunningUnderEmulator()
    }

    /**
     * Under the emulation, for example on macOS it is Rosetta, on Windows it is WoW64 on an ARM64 machine
     */
    fun isRunningUnderEmulator(): Boolean {

        return when (OS.type) {
            OS.Type.Mac -> NativeInteropMacOs.INSTANCE.processIsTranslated()
            OS.Type.Windows -> isWoWArm()
            // Linux reports no emulation, so ARM64 there comes only from JNA's own check.
            OS.Type.Linux -> false
        }
    }


    private val IMAGE_FILE_MACHINE_ARM64 = WinDef.USHORT((0xAA64).toLong());
    private fun isWoWArm(): Boolean {
        return try {
            val processMachine = WinDef.USHORTByReference();
            val nativeMachine = WinDef.USHORTByReference();
            val kernel = Native.load(
                "Kernel32",
                Win32Kernel32::class.java,
                W32APIOptions.UNICODE_OPTIONS
            ) ?: return false

            return kernel.IsWow64Process2(
                Kernel32.INSTANCE.GetCurrentProcess(),
                processMachine,
                nativeMachine
            )
                    && nativeMachine.value == IMAGE_FILE_MACHINE_ARM64
        } catch (t: Throwable) {
            // Any failure here, such as the library or entry point not resolving, is logged and
            // read as not ARM.
            Logger.error(t, "Failed to load Kernel32.IsWow64Process2 method")
            false
        }
    }
}
