/*
 * Copies a map, dropping entries whose value is null and narrowing the value type.
 */
package com.jetbrains.toolbox.common.extensions

fun <K, V> Map<K, V?>.filterNotNullValues(): Map<K, V> = buildMap {
    for (entry in this@filterNotNullValues)
        entry.value?.also { put(entry.key, it) }
}
