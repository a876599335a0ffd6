package com.jetbrains.toolbox.viewmodel.tools

/**
 * How much a search hit counts when available tools are ranked: each criterion a tool matches adds
 * 2^rank, so one hit of a higher rank outweighs all lower ones together.
 */
enum class AvailableToolMatchRanks(val rank: Int) {
    Default(0),
    Description(1),
    Language(2),
    Name(3),
    OneLetterLanguage(4),
}
