package com.jetbrains.toolbox.gateway

import org.koin.dsl.module

// The dummy gateway module of another version (agent tools, entry points, tokens, log reports),
// whose types the tree lacks; the built one is in Module.kt.
val dummyGatewayModuleOfAnotherVersion = module {
  single<ToolCountersManager>{
    object : ToolCountersManager {
      /**
       * Each call returns a new StateCounters, not a shared instance.
       */
      override fun getStateCounters(): StateCounters {
        return StateCounters()
      }

      override fun getInitialState(): StateCounters {
        return StateCounters()
      }

    }
  }
  single<AgentToolManager> {
    object : AgentToolManager {
    }
  }

  single<JbtEntryPointManagerService> {
    object : JbtEntryPointManagerService {
    }
  }

  single<JsonWebTokenGenerator> {
    object : JsonWebTokenGenerator {
      /**
       * uiAction is ignored, so every call returns the same constant.
       */
      override fun generate(uiAction: String?): String {
        return "FAKE TOKEN"
      }

    }
  }

  single<ReportLogs> {
    object : ReportLogs {
      override fun sendLogs(linkToPackage: String, linkToLog: String) {
      }

    }
  }
}
