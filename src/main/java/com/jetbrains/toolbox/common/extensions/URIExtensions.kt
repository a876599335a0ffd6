/*
 * Reads and rewrites the query and fragment of a URI as key-value maps, and checks whether the
 * host lies in a domain. Parsing splits the raw text on '&' and '=' and URL-decodes both sides.
 * Adding fragment parameters parses the current fragment, merges the new map over it, and
 * re-encodes the whole fragment.
 */
package com.jetbrains.toolbox.common.extensions

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

fun URI.parseQuery(): Map<String, String> =
    parseParameters(rawQuery)

fun URI.parseFragment(): Map<String, String> = parseParameters(rawFragment)

fun URI.withFragment(newFragment: String?) = URI(scheme, userInfo, host, port, path, query, newFragment)

fun URI.withPath(newPath: String?) = URI(scheme, userInfo, host, port, newPath, query, fragment)

fun URI.withQuery(newQuery: String?) = URI(scheme, userInfo, host, port, path, newQuery, fragment)

private fun parseParameters(input: String?): Map<String, String> =
    input?.takeUnless(String::isBlank)
        ?.split("&")
        ?.mapNotNull { parameter ->
            val pair = parameter.split("=", limit = 2)
            // Parts without '=' are dropped, and a=b=c splits once into key a and value b=c; with
            // repeated keys the last one wins.
            if (pair.size == 2) {
                pair.map { URLDecoder.decode(it, Charsets.UTF_8) }
            } else {
                null
            }
        }
        ?.associate { it[0] to it[1] } ?: emptyMap()

fun URI.addFragmentParameter(key: String, value: String?) =
    value?.let {
        addFragmentParameters(mapOf(key to it))
    } ?: this

/**
 * New keys override existing ones; for example, fragment x=1 plus x=2 and y=3 gives x=2&y=3.
 */
fun URI.addFragmentParameters(parameters: Map<String, String>) =
    URI("${withFragment(null)}#${(parseFragment() + parameters).toParameters()}")

/**
 * Keys and values are URL-encoded, so '&', '=', '+' and '%' in them come back alike from
 * [parseFragment]; the result goes into the URI as it is, as withFragment would encode '%' again.
 */
private fun Map<String, String>.toParameters() = this.toList().joinToString(separator = "&") { (k, v) ->
    "${URLEncoder.encode(k, Charsets.UTF_8)}=${URLEncoder.encode(v, Charsets.UTF_8)}"
}

fun URI.belongsToDomain(domain: String) = host == domain || host.endsWith(".$domain")
