/*
 * Binds macOS native functions through JNA: tray icon display and menu items, menubar icon
 * location, listing running applications, a translation check and main-thread queuing. INSTANCE
 * loads the interop library only on macOS and otherwise uses a stub. The nested callback
 * interfaces let native code call back into Java with positions, visibility flags or application
 * details. The pointer returned by showTrayIcon is the one that withMenubarIconLocation and
 * insertMenuItem take as trayIcon.
 */
package com.jetbrains.toolbox.interop;

import com.jetbrains.toolbox.common.platform.OS;
import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * This interface provides macOS interop functions.
 */
public interface NativeInteropMacOs extends Library {

    /**
     * Built once on interface initialization, and never null, because each branch returns either
     * the loaded library or the stub.
     */
    NativeInteropMacOs INSTANCE = createInstance();

    interface MacOsTrayIconCallback extends Callback {
        void callback(double trayIconPosX, double trayIconPosY, boolean visible);
    }

    interface MacOsMenubarIconLocationCallback extends Callback {
        void callback(double trayIconPosX, double trayIconPosY);
    }

    interface RunningApplicationCallback extends Callback {
        /**
         * Native code passes each application's localized name, bundle id and process id; the
         * boolean the Java side returns is handed back to native code.
         */
        boolean callback(String localizedName, String bundleId, int processIdentifier);
    }

    private static NativeInteropMacOs createInstance() {
        if (OS.INSTANCE.isMac()) {
            try {
                return Native.load("jetbrains-toolbox-interop", NativeInteropMacOs.class);
            } catch (Throwable t) {
                // Unlike the Linux and Windows interfaces, the load failure is swallowed without
                // logging, so a failed load on macOS looks the same as running on another system.
                return createStub();
            }
        }
        return createStub();
    }

    private static NativeInteropMacOs createStub() {
        return new NativeInteropMacOs() {
            @Override
            public boolean processIsTranslated() {
                // The stub reports the process as not translated, so callers take the
                // native-architecture path.
                return false;
            }

            @Override
            public Pointer showTrayIcon(ThemeCallback themeCallback, MacOsTrayIconCallback macOsTrayIconCallback) {
                // No tray icon exists, so the stub hands back Pointer.NULL, which later tray calls
                // on the stub ignore.
                return Pointer.NULL;
            }

            @Override
            public void hideTrayIcon() {

            }

            @Override
            public void withMenubarIconLocation(Pointer trayIcon, MacOsMenubarIconLocationCallback macOsMenubarIconLocationCallback) {

            }

            @Override
            public void listRunningApplications(RunningApplicationCallback runningApplicationCallback) {

            }

            @Override
            public void insertMenuItem(Pointer trayIcon, String itemText, TrayIconMenuAction trayIconMenuAction) {

            }

            @Override
            public void queueOnMainThread(QueueOnMainThreadCallback queueOnMainThreadCallback) {
                // Unlike the other stub methods, this one runs the callback immediately on the
                // calling thread, so queued work still happens without a native main-thread queue.
                queueOnMainThreadCallback.callback();
            }
        };
    }

    Pointer showTrayIcon(ThemeCallback themeCallback, MacOsTrayIconCallback trayIconCallback);
    void hideTrayIcon();
    void withMenubarIconLocation(Pointer trayIcon, MacOsMenubarIconLocationCallback menubarIconLocationCallback);
    void insertMenuItem(Pointer trayIcon, String title, TrayIconMenuAction menuActionCallback);
    boolean processIsTranslated();
    void listRunningApplications(RunningApplicationCallback runningApplicationCallback);
    void queueOnMainThread(QueueOnMainThreadCallback queueOnMainThreadCallback);
}
