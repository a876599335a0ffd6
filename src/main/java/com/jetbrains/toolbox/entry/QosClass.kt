package com.jetbrains.toolbox.entry

/** Values defined by Darwin's `qos_class_t` type. */
internal enum class QosClass(internal val priority: Int) {
    /**
     * Passed unchanged to pthread_set_qos_class_self_np, so each value must equal Darwin's
     * constant.
     */
    UserInteractive(0x21),
    UserInitiated(0x19),
    Default(0x15),
    Utility(0x11),
    Background(0x09),
    Unspecified(0x00)
}
