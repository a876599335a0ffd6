/*
 * Chooses the counterpart that a tool build needs. Fleet builds map to Fleet, and every other
 * application type maps to a JBClient that carries the same build number.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.WellKnownApplications

sealed interface ToolCounterpart {
  data class Build(
      val toolId: ApplicationType,
      val build: BuildNumber
  )
  
  interface IntelliJToolCounterpart : ToolCounterpart {
    val build: BuildNumber
    
    companion object {
      /**
       * Always wraps the build in a JBClient.
       */
      fun create(build: BuildNumber): IntelliJToolCounterpart = JBClient(build)
    }
  }
  
  data class Fleet(val build: BuildNumber) : ToolCounterpart
  
  data class JBClient(override val build: BuildNumber) : IntelliJToolCounterpart {

    override fun toString(): String {
      // Prints "JBC-" followed by the build's string form.
      return "JBC-$build"
    }
  }
  
  companion object {
    fun compatibleToolCounterpart(toolId: ApplicationType, build: BuildNumber): ToolCounterpart {
      return compatibleToolCounterpart(Build(toolId, build))
    }
    
    fun compatibleToolCounterpart(build: Build): ToolCounterpart {
      // The check is equality with the well-known Fleet type, so any other id, known or not,
      // becomes a JBClient.
      return if (build.toolId == WellKnownApplications.fleet) {
        Fleet(build.build)
      }
      else {
        JBClient(build.build)
      }
    }
  }
}
