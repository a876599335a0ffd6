/*
 * Checks a map of current property values against a requirements query decoded from JSON and
 * collects the messages of failed checks. `evaluate` walks the query's fields, picks a comparator
 * from `operators` and runs it against the property value. The ordering comparators rely on the
 * private `compareTo` extension, which compares values as integers, as `BuildNumber`s or as text,
 * depending on the value types.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.BuildNumber
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Evaluates query against resolved properties value
 */
class Query(private val properties: Map<String, Any> = emptyMap()) {

    /**
     * Equality operators compare the string forms, so Int 5 equals "5"; the ordering operators go
     * through the `Any.compareTo` extension below.
     */
    private val operators: Map<String, (Any, Any) -> Boolean> = mapOf(
        Operators.EQUAL to { a: Any, b: Any -> "$a" == "$b"},
        Operators.NOT_EQUAL to { a: Any, b: Any -> "$a" != "$b" },
        Operators.GREATER_THAN to { a: Any, b: Any -> a > b },
        Operators.GREATER_THAN_OR_EQUAL to { a: Any, b: Any -> a >= b },
        Operators.LESSER_THAN to { a: Any, b: Any -> a < b },
        Operators.LESSER_THAN_OR_EQUAL to { a: Any, b: Any -> a <= b },
    )

    /**
     * Returns an empty list when every check passes, or the `error_message` texts of failed
     * checks. An unknown field or operator, or a mismatched plain value, instead returns only
     * "Unknown requirements" and drops any errors already gathered.
     */
    fun evaluate(query: Map<String, JsonElement?>): List<String> {
        val errors = mutableListOf<String>()
        for (field in query.keys) {
            if (!properties.keys.contains(field)) {
                return listOf("Unknown requirements")
            }
            val check = query[field]
            // In complex case apply every listed operator
            if (check is JsonObject) {
                for (comparisonOperator in check.keys) {
                    // Skip 'error_message' key
                    if (comparisonOperator == Operators.ERROR_MESSAGE) {
                        continue
                    }
                    if (!operators.containsKey(comparisonOperator)) {
                        return listOf("Unknown requirements")
                    }
                    val comparator = operators.getValue(comparisonOperator)
                    val leftValue = properties.getValue(field)
                    // The right side is always a String here, or "" for a JSON null, so
                    // `compareTo` decides the type from the property value.
                    val rightValue = check[comparisonOperator]?.jsonPrimitive?.contentOrNull ?: ""
                    if (!comparator(leftValue, rightValue)) {
                        // For example, with os=8 and {"$gte":"10","error_message":"Need 10, got
                        // $value"}, 8 >= 10 fails and adds "Need 10, got 8"; without an
                        // `error_message` an empty string is added.
                        errors += (check[Operators.ERROR_MESSAGE]?.jsonPrimitive?.contentOrNull ?: "").replace("\$value", "$leftValue")
                    }
                }
            } else {
                // In simple case compare with '$eq' operator
                val rightValue = check?.jsonPrimitive?.contentOrNull ?: ""
                val leftValue = properties[field] ?: ""
                val comparator = operators.getValue(Operators.EQUAL)
                // A plain value is an exact-match requirement, and a mismatch counts as unknown
                // requirements, not as a reported error.
                if (!comparator(leftValue, rightValue)) {
                    return listOf("Unknown requirements")
                }
            }
        }
        return errors
    }

    private operator fun Any.compareTo(other: Any): Int {
        // An Int on either side forces a numeric comparison: 10 vs "9" gives 10 > 9, where string
        // comparison would put "10" before "9".
        if (this is Int || other is Int) return this.toInt().compareTo(other.toInt())
        if (this is BuildNumber || other is BuildNumber) return this.toVersion().compareTo(other.toVersion())
        return "${this}".compareTo("${other}")
    }

    /**
     * Numbers are truncated to Int, strings are parsed in base 10, and any other type counts as 0.
     */
    private fun Any.toInt(): Int {
        return when (this) {
            is Number -> this.toInt()
            is String -> this.toInt(10)
            else -> 0
        }
    }

    /**
     * Strings are parsed as `BuildNumber`, and other types fall back to `BuildNumber.ZERO`.
     */
    private fun Any.toVersion(): BuildNumber {
        return when (this) {
            is BuildNumber -> this
            is String -> BuildNumber(this)
            else -> BuildNumber.ZERO
        }
    }
}

/**
 * Comparison operators which are supported in requirements
 */
object Operators {
    /**
     * These strings are the keys accepted inside a field's JSON object; `ERROR_MESSAGE` carries
     * text and is not a comparator.
     */
    const val GREATER_THAN = "\$gt"
    const val GREATER_THAN_OR_EQUAL = "\$gte"
    const val LESSER_THAN = "\$lt"
    const val LESSER_THAN_OR_EQUAL = "\$lte"
    const val EQUAL = "\$eq"
    const val NOT_EQUAL = "\$ne"
    const val ERROR_MESSAGE = "error_message"
}
