package com.jetbrains.toolbox.interop;

import com.sun.jna.Callback;

/**
 * Called back by the native interop library.
 */
public interface TrayIconCallback extends Callback {
    void callback(int x, int y);
}
