/*
 * Defines a section heading for select lists that is always disabled and read-only. The
 * title-string constructor shows the title as SecondaryText and uses it as the accessible text
 * unless another is given.
 */
package org.jetbrains.crystal

import androidx.compose.runtime.Composable

class SelectSectionTitle(
    override val unsafe: Boolean = false,
    override val tooltip: String? = null,
    override val accessibleContent: String?,
    override val testTag: String? = null,
    override val content: @Composable (isHovered: Boolean) -> Unit
) : ISelectItem<Nothing> {
    override val enabled: Boolean = false
    override val readOnly: Boolean = true

    constructor(
        title: String,
        unsafe: Boolean = false,
        tooltip: String? = null,
        accessibleContent: String? = title,
        testTag: String? = null
    ) : this(
        unsafe = unsafe,
        tooltip = tooltip,
        accessibleContent = accessibleContent,
        testTag = testTag,
        content = { SecondaryText(title) }
    )
}
