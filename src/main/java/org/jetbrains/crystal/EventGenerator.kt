package org.jetbrains.crystal

/**
 * What made a control act: the mouse, the keyboard, a hotkey, typed input or the window gaining
 * focus.
 */
enum class EventGenerator {
    Mouse,
    Keyboard,
    Hotkey,
    UserInput,
    WindowFocus,
}
