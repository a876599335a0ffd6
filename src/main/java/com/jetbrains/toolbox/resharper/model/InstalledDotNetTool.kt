package com.jetbrains.toolbox.resharper.model

import okio.Path

data class InstalledDotNetTool(
    val tool: Tool,
    private val directory: Path,
    val hive: String,
    val wave: Int) {

  /**
   * Known or unknown installed .NET Core tool
   */
  sealed interface Tool {

    /**
     * .NET Core version of dotPeek, dotMemory, dotTrace or dotCover
     */
    data class Known(
        private val type: Type,
        val executable: Path,
        val arguments: List<String>
    ) : Tool {
      /**
       * Exposes only the short name; the private type still takes part in equals and hashCode.
       */
      val shortName: String = type.shortName
    }

    /**
     * .NET Core version of a ReSharper product
     */
    data class ReSharperPlatform(private val vsVersion: String): Tool {
      companion object
    }

    /**
     * Something we don't know about yet!
     */
    data class Unknown(private val shortName: String) : Tool
  }

  enum class Type(val shortName: String) {
    DotPeek("dotPeek"),
    DotMemory("dotMemory"),
    DotTrace("dotTrace"),
    DotCover("dotCover")
  }
}
