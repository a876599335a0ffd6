/*
 * Wraps resolution in a function, so nothing is fetched at construction; each invoke asks the
 * scope with the stored qualifier and parameters.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.project.ProjectManager
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

/**
 * Resolves the [ProjectManager] from the given Koin scope.
 */
class ProjectManagerLookup(private val scope: Scope, private val qualifier: Qualifier?, private val parameters: ParametersDefinition?): () -> ProjectManager {
  override fun invoke(): ProjectManager {
    return scope.get<ProjectManager>(qualifier = qualifier, parameters = parameters)
  }
}
