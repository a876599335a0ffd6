package com.jetbrains.toolbox.interop

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import org.tinylog.kotlin.Logger

/** Called by the native library when a registered global hotkey is pressed. */
fun interface HotkeyCallback : Callback {
    fun callback()
}

/**
 * System-wide hotkeys through the native interop library. Where the library can't be loaded, no
 * hotkey is registered.
 */
object GlobalHotkeyInterop {
    private interface HotkeyLibrary : Library {
        fun initGlobalHotkey(trayIconPtr: Pointer?): Pointer?
        fun registerGlobalHotkey(nativePtr: Pointer?, hotkey: String, callback: HotkeyCallback): Boolean
        fun unregisterGlobalHotkeys(nativePtr: Pointer?)
    }

    private val library: HotkeyLibrary? by lazy {
        try {
            Native.load("jetbrains-toolbox-interop", HotkeyLibrary::class.java)
        } catch (t: Throwable) {
            Logger.warn(t, "Failed to load jetbrains-toolbox-interop lib, global hotkeys are off")
            null
        }
    }

    fun initGlobalHotkey(trayIconPtr: Pointer?): Pointer? = library?.initGlobalHotkey(trayIconPtr)

    fun registerGlobalHotkey(nativePtr: Pointer?, hotkey: String, callback: HotkeyCallback): Boolean =
        library?.registerGlobalHotkey(nativePtr, hotkey, callback) ?: false

    fun unregisterGlobalHotkeys(nativePtr: Pointer?) {
        library?.unregisterGlobalHotkeys(nativePtr)
    }
}
