/*
 * Holds a media type that is serializable and printed as "main/sub+syntax;k=v". Equality and
 * hashing use only the main type and the subtype, so values that differ only in syntax or
 * parameters are equal.
 */
package com.jetbrains.toolbox.common.mime

import kotlinx.serialization.Serializable

@Serializable
class MediaType(
    private val mainType: String,
    val subType: String,
    private val syntax: String? = null,
    private val parameters: Map<String, String> = emptyMap()
) {
    /**
     * Example: ("application", "json", "x", {charset=utf-8}) gives
     * "application/json+x;charset=utf-8"; a null syntax adds no "+".
     */
    fun presentation(): String = "$mainType/$subType${syntax?.run { "+$this" }.orEmpty()}" +
            parameters.entries.joinToString(separator = "", transform = { (k, v) -> ";$k=$v" })

    override fun equals(other: Any?): Boolean =
        this === other ||
                other is MediaType &&
                mainType == other.mainType &&
                subType == other.subType

    /**
     * Hashes the same two fields as equals, so equal values get equal hashes.
     */
    override fun hashCode(): Int {
        var result = mainType.hashCode()
        result = 31 * result + subType.hashCode()
        return result
    }

    override fun toString(): String =
        "MediaType(mainType=$mainType, subType=$subType, syntax=$syntax, parameters=$parameters)"
}
