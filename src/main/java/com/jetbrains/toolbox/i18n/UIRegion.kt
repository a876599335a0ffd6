/*
 * Lists regions with translatable titles and stable string codes. fromCode maps a code back to its
 * region.
 */
package com.jetbrains.toolbox.i18n

public enum class UIRegion(public val title: LocalizableStringEx, public val regionCode: String) {
    AFRICA(trl("Africa"), "africa"),
    AMERICAS(trl("Americas"), "americas"),
    ASIA_PACIFIC(trl("Asia (except China Mainland)"), "apac"),
    CHINA_MAINLAND(trl("China Mainland"), "china"),
    EUROPE(trl("Europe"), "europe"),
    MIDDLE_EAST(trl("Middle East"), "middle_east"),
    OCEANIA(trl("Oceania"), "oceania"),
    NOT_SPECIFIED(trl("Not specified"), "not_set");

    public companion object {
        /**
         * Matching is exact and case-sensitive. Null, "Europe" or any unknown code all give
         * NOT_SPECIFIED, as "not_set" does.
         */
        public fun fromCode(regionCode: String?): UIRegion {
            return when (regionCode) {
                null -> NOT_SPECIFIED
                else -> values().firstOrNull { it.regionCode == regionCode } ?: NOT_SPECIFIED
            }
        }
    }
}
