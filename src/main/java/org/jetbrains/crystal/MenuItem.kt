/*
 * Builds a DropdownItem whose content composable is told whether the item is focused. The primary
 * constructor accepts any content. The text constructor draws Text(text) and defaults
 * accessibleContent to text. The icon constructor draws only icon() and uses text as the
 * accessible content.
 */
package org.jetbrains.crystal

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

/**
 * accessibleContent has no default here, so every direct caller must pass it, even if only as
 * null.
 */
class MenuItem(
    override val enabled: Boolean = true,
    override val readOnly: Boolean = false,
    override val unsafe: Boolean = false,
    val onClick: (() -> Unit)? = null,
    override val tooltip: String? = null,
    override val accessibleContent: String?,
    override val testTag: String? = null,
    override val content: @Composable (isFocused: Boolean) -> Unit
) : DropdownItem {

    /**
     * This constructor ignores the focus flag and leaves tooltip null.
     */
    constructor(
        text: String,
        enabled: Boolean = true,
        readOnly: Boolean = false,
        unsafe: Boolean = false,
        accessibleContent: String? = text,
        testTag: String? = null,
        onClick: (() -> Unit)? = null
    ) : this(
        enabled = enabled,
        readOnly = readOnly,
        unsafe = unsafe,
        accessibleContent = accessibleContent,
        testTag = testTag,
        onClick = onClick,
        content = {
            Text(text)
        }
    )

    /**
     * An item drawn by [icon], such as a row with an icon and a label; [text] is its accessible
     * text.
     */
    constructor(
        text: String,
        icon: @Composable () -> Unit,
        enabled: Boolean = true,
        tooltip: String? = null,
        onClick: (() -> Unit)? = null
    ) : this(
        enabled = enabled,
        onClick = onClick,
        tooltip = tooltip,
        accessibleContent = text,
        content = { icon() }
    )

    /**
     * It is empty but still lets extension functions be called as MenuItem.name(...).
     */
    companion object
}
