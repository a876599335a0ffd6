/*
 * Binds Windows native functions through JNA: shortcut files, Explorer selection, folder picking,
 * Visual Studio instance enumeration, tray icon, notifications, theme changes and main-thread
 * queuing. INSTANCE loads the interop library only on Windows, with Unicode options, so strings
 * cross the boundary as WString. Any load failure is logged and falls through to a stub, which is
 * also used on other systems. The stub mostly does nothing: its boolean queries answer false,
 * except the connection check, which answers true. Its getters return empty or passed-through
 * values.
 */
package com.jetbrains.toolbox.interop;

import com.jetbrains.toolbox.common.platform.OS;
import com.jetbrains.toolbox.interop.Win32Integration.LnkInfo;
import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.W32APIOptions;

import org.tinylog.Logger;

/**
 * This interface provides win32 interop functions.
 */
public interface NativeInteropWin32 extends Library {
    /**
     * Initialized once with the interface and never null, since createInstance always ends with a
     * library proxy or the stub.
     */
    NativeInteropWin32 INSTANCE = createInstance();

    interface VisualStudio2017InstanceCallback extends Callback {
        void invoke(WString instanceId, WString installationPath, WString installationVersion, WString product);
    }

    private static NativeInteropWin32 createInstance() {
        if (OS.INSTANCE.isWindows()) {
            try {
                // UNICODE_OPTIONS selects the wide-character Win32 function variants and type
                // mapping, which match the WString parameters declared below.
                return Native.load("jetbrains-toolbox-interop", NativeInteropWin32.class, W32APIOptions.UNICODE_OPTIONS);
            } catch (Throwable t) {
                // library failed to load, fall back to the stub
                Logger.warn(t, "Failed to load jetbrains-toolbox-interop lib, will use stubs");
            }
        }

        // Reached both off Windows and after a failed load, because the catch block logs and then
        // falls through instead of returning.
        return createStub();
    }

    private static NativeInteropWin32 createStub() {
        return new NativeInteropWin32() {
            @Override
            public boolean isUnrestrictedConnection() {
                // The only stub boolean that answers true; the other boolean stubs answer false.
                return true;
            }

            @Override
            public boolean openExplorerAndSelect(WString path) {
                return false;
            }

            @Override
            public boolean createLnkFile(WString filename, WString target, WString iconPath, WString description) {
                return false;
            }

            @Override
            public LnkInfo readLnkFile(WString path) {
                // Returns a new, empty LnkInfo rather than null, so callers can read its fields
                // without a null check; the freeLnkInfo stub below accepts it and does nothing.
                return new LnkInfo();
            }

            @Override
            public void freeLnkInfo(LnkInfo lnkInfo) {

            }

            @Override
            public boolean enumerateVisualStudio2017PlusInstances(VisualStudio2017InstanceCallback onInstanceFound) {
                // Answers false without ever invoking the callback, so no instances are reported.
                return false;
            }

            @Override
            public Pointer showTrayIcon(TrayIconQuitCallback trayIconQuitCallback, TrayIconCallback trayIconCallback) {
                // Returns plain null, which is the same reference as the Pointer.NULL that the
                // macOS stub uses.
                return null;
            }

            @Override
            public void removeTrayIcon(Pointer hMenu) {

            }

            @Override
            public void createMessageWindow() {

            }

            @Override
            public void queueOnMainThread(QueueOnMainThreadCallback queueOnMainThreadCallback) {

            }

            @Override
            public void showNotification(Pointer trayIconContext, WString title, WString fullMessage) {

            }

            @Override
            public void onThemeChange(ThemeCallback themeCallback) {

            }

            @Override
            public WString selectFolder(WinDef.HWND parent, WString defaultPath) {
                // Returns the default path unchanged, as if the user had confirmed it, without
                // showing any dialog.
                return defaultPath;
            }

            @Override
            public void withTrayIconLocation(Pointer hMenu, TrayIconLocationCallback locationCallback) {

            }

            @Override
            public void addTrayMenuItem(Pointer trayIconContext, WString name, TrayIconMenuAction menuItemCallback) {

            }
        };
    }

    boolean isUnrestrictedConnection();

    boolean openExplorerAndSelect(WString path);

    boolean createLnkFile(WString filename, WString target, WString iconPath, WString description);

    LnkInfo readLnkFile(WString filename);

    void freeLnkInfo(LnkInfo lnkInfo);

    WString selectFolder(WinDef.HWND parentWindow, WString defaultPath);

    /**
     * The callback receives, as wide strings, an instance id, installation path, installation
     * version and product for each instance reported.
     */
    boolean enumerateVisualStudio2017PlusInstances(VisualStudio2017InstanceCallback onInstanceFound);

    Pointer showTrayIcon(TrayIconQuitCallback trayIconQuitCallback, TrayIconCallback trayIconCallback);

    void removeTrayIcon(Pointer hMenu);

    void createMessageWindow();

    void queueOnMainThread(QueueOnMainThreadCallback queueOnMainThreadCallback);

    void showNotification(Pointer trayIconContext, WString title, WString fullMessage);

    void withTrayIconLocation(Pointer hMenu, TrayIconLocationCallback locationCallback);

    void onThemeChange(ThemeCallback themeCallback);

    void addTrayMenuItem(Pointer trayIconContext, WString name, TrayIconMenuAction menuItemCallback);
}
