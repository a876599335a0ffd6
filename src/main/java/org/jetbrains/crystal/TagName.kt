/*
 * Pairs each kind of markup tag with its raw name string.
 */
package org.jetbrains.crystal

internal enum class TagName(val rawName: String) {
    Text(""),
    Preformatted("pre"),
    Bold("b"),
    Url("url"),
    Link("link"),
    Icon("icon"),
}
