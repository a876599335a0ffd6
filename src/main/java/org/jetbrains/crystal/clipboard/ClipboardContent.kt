/*
 * Lets callers read clipboard data by typed key and get back that key's value type.
 */
package org.jetbrains.crystal.clipboard

interface ClipboardContent {

    fun <T : Any> getData(type: AttachmentType<T>): T?

}
