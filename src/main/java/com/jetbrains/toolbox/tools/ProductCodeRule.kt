package com.jetbrains.toolbox.tools

/**
 * Rule that checks if the tool build descriptor's product code, or its type without dashes, is
 * the same as the [pattern].
 */
internal data class ProductCodeRule(val pattern: String) :
    ToolSearchRule {

    /**
     * Matches either form, so a type value "a-b-c" matches the pattern "abc" even when the product
     * code differs.
     */
    override fun match(toolBuildDescriptor: UniversalIntellijToolBuildDescriptor) =
        toolBuildDescriptor.productCode == pattern ||
                toolBuildDescriptor.type.value.replace("-", "") == pattern

    /**
     * Reuses the companion text so the same message can be built from a bare product code.
     */
    override fun toPrettyString() = generatePrettyString(pattern)

    companion object {

        fun generatePrettyString(productCode: String) =
            "Product code should match '$productCode'"
    }
}
