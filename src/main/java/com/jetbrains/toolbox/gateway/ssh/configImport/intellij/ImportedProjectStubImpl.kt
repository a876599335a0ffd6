/*
 * Holds an imported project's fields and serves them through the ProjectStub getters; only the IDE
 * path may be null.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

import com.jetbrains.toolbox.gateway.ProjectStub

/**
 * Underscored property names keep Kotlin from generating getters that clash with the overridden
 * ones.
 */
data class ImportedProjectStubImpl(
  val _name: String,
  val _description: String,
  val _productCode: String,
  val _buildNumber: String,
  val _projectPath: String,
  val _idePath: String?
) : ProjectStub {
  override fun getIdePath(): String? = _idePath
  override fun getName(): String = _name
  override fun getDescription(): String = _description
  override fun getProductCode(): String = _productCode
  override fun getBuildNumber(): String = _buildNumber
  override fun getProjectPath(): String = _projectPath
}
