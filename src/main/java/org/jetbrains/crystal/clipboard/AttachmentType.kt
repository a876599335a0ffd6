/*
 * Typed clipboard key whose equality rests only on the MIME string, not on the type parameter.
 */
package org.jetbrains.crystal.clipboard

data class AttachmentType<T: Any>(val mimeType: String)
