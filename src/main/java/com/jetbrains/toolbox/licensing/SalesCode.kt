/*
 * Wraps a plain string in a serializable ProductId that is typed as a sales code.
 */
package com.jetbrains.toolbox.licensing

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
public value class SalesCode(private val value: String) : ProductId
