package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Dropdown
import org.jetbrains.crystal.MenuItem

/**
 * A dropdown over [values]: each shown by [label], choosing one calls [onSelect]; the [anchor]
 * draws the current choice.
 */
@Composable
internal fun <T> SelectDropdown(
    values: List<T>,
    label: @Composable (T) -> String,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    anchor: @Composable () -> Unit,
) {
    val items = values.map { value -> MenuItem(text = label(value), onClick = { onSelect(value) }) }
    Dropdown(
        items = items,
        modifier = modifier,
        enabled = enabled,
        onValueChange = { (it as? MenuItem)?.onClick?.invoke() },
        anchor = anchor,
    )
}

/**
 * The interface language picker; [content] draws the selected language.
 */
@Composable
fun LanguageSelect(
    languages: List<UILanguage>,
    selected: UILanguage,
    selectedLanguage: (UILanguage) -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable (UILanguage) -> Unit,
) = SelectDropdown(languages, { it.title }, selectedLanguage, modifier) { content(selected) }

/**
 * The region picker; [content] draws the selected region.
 */
@Composable
fun RegionSelect(
    region: UIRegion,
    selectRegion: (UIRegion) -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable (UIRegion) -> Unit,
) {
    val i18n = LocalI18n.current
    SelectDropdown(
        UIRegion.entries.filter { it != UIRegion.NOT_SPECIFIED },
        { it.title.localize(i18n) },
        selectRegion,
        modifier,
    ) { content(region) }
}
