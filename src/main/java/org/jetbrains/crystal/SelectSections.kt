/*
 * Builds select items by applying the body to a new SelectItemListBuilder.
 */
package org.jetbrains.crystal

fun <T> selectItems(body: SelectItemListBuilder<T>.() -> Unit): List<ISelectItem<T>> =
    SelectItemListBuilder<T>().apply(body).build()
