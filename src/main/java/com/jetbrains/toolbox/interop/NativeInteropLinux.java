/*
 * Binds native window functions through JNA, or a no-op stub when the native library cannot be
 * used. The shared INSTANCE is built once, when the interface is initialized. On Linux it loads
 * the library, and on any load failure it logs a warning and falls back to the stub. On other
 * systems it goes straight to the stub. Callers get a display pointer from getDisplay and pass it,
 * together with a window id, to the other calls.
 */
package com.jetbrains.toolbox.interop;

import com.jetbrains.toolbox.common.platform.OS;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import org.tinylog.Logger;

/**
 * This interface provides X11 interaction code.
 */
public interface NativeInteropLinux extends Library {
    /**
     * Never null: every path through createInstance returns either a library proxy or the stub.
     */
    NativeInteropLinux INSTANCE = createInstance();

    private static NativeInteropLinux createInstance() {
        if (OS.INSTANCE.isLinux()) {
            try {
                // Catching Throwable also covers the UnsatisfiedLinkError that is raised when the
                // native library cannot be found or linked.
                return Native.load("jetbrains-toolbox-interop", NativeInteropLinux.class);
            } catch (Throwable t) {
                // library failed to load, fall back to the stub
                Logger.warn(t, "Failed to load jetbrains-toolbox-interop lib, will use stubs");
                return createStub();
            }
        }

        return createStub();
    }

    private static NativeInteropLinux createStub() {
        return new NativeInteropLinux() {
            @Override
            public Pointer getDisplay() {
                // The stub returns Pointer.NULL as the display, and its other methods ignore
                // whatever display they receive, so every call on the stub has no effect.
                return Pointer.NULL;
            }

            @Override
            public void closeDisplay(Pointer display) {

            }

            @Override
            public void setWindowProperties(Pointer display, long windowId) {

            }

            @Override
            public void bringWindowToFront(Pointer display, long windowId) {

            }
        };
    }

    Pointer getDisplay();
    void closeDisplay(Pointer display);
    void setWindowProperties(Pointer display, long windowId);
    void bringWindowToFront(Pointer display, long windowId);
}
