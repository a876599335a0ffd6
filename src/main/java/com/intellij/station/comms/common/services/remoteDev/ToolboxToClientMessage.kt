/*
 * Defines a sealed, serializable message hierarchy with a link, a problem report and a no-problem
 * marker, which kotlinx.serialization encodes polymorphically using each SerialName as the type
 * discriminator. Companion factories build ProblemReport with uid 0 and empty action lists,
 * differing only in the canSolveItself and isFatal flags.
 */
package com.intellij.station.comms.common.services.remoteDev

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface ToolboxToClientMessage {
  companion object {
    /**
     * Produces a recoverable report: canSolveItself true, isFatal false.
     */
    fun progressProblem(message: String): ProblemReport =
      ProblemReport(
        uid = 0,
        problemDescription = message,
        canSolveItself = true,
        isFatal = false,
        fixActions = listOf(),
        actions = listOf(),
      )

    /**
     * Produces a report with canSolveItself false and isFatal true.
     */
    fun fatalProblem(message: String): ProblemReport =
      ProblemReport(
        uid = 0,
        problemDescription = message,
        canSolveItself = false,
        isFatal = true,
        fixActions = listOf(),
        actions = listOf(),
      )

    /**
     * Produces a report with both flags false.
     */
    fun nonFatalProblem(message: String): ProblemReport =
      ProblemReport(
        uid = 0,
        problemDescription = message,
        canSolveItself = false,
        isFatal = false,
        fixActions = listOf(),
        actions = listOf(),
      )
  }

  @Serializable
  @SerialName("link")
  data class NewLink(
    val link: String,
  ) : ToolboxToClientMessage

  @Serializable
  data class FixAction(
    val text: String,
    val isRepeatable: Boolean = false,
  )

  /**
   * The opt-in is needed for EncodeDefault, which forces fixActions to be written even when it
   * equals its empty-list default.
   */
  @OptIn(ExperimentalSerializationApi::class)
  @Serializable
  @SerialName("problem")
  data class ProblemReport(
    /**
     * uid is the identifier of a problem.
     */
    val uid: Long,
    val problemDescription: String,
    val canSolveItself: Boolean,
    val isFatal: Boolean,
    @EncodeDefault
    val fixActions: List<String>? = listOf(),
    val actions: List<FixAction>? = null,
    val seamlessReconnectImpossible: Boolean = false,
    val problemId: String? = null,
  ) : ToolboxToClientMessage

  /**
   * Carries no fields, so it encodes as its discriminator alone.
   */
  @Serializable
  @SerialName("noProblem")
  data object NoProblemReport : ToolboxToClientMessage
}
