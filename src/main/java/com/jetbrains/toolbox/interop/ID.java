package com.jetbrains.toolbox.interop;

import com.sun.jna.NativeLong;

/**
 * An Objective-C object or class reference, as the runtime hands it out.
 */
public class ID extends NativeLong {
    public ID() {
        this(0);
    }

    public ID(long peer) {
        super(peer);
    }
}
