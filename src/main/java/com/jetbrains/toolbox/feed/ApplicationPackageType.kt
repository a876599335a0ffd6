/*
 * Maps package-format strings in the feed to enum constants through kotlinx.serialization; each
 * @SerialName gives the exact string matched on decoding.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ApplicationPackageType {
  @SerialName("dmg")
  Dmg,
  @SerialName("run")
  Run,
  @SerialName("copy")
  Copy,
  @SerialName("zip")
  Zip,
  @SerialName("tar.gz")
  TarGz,
  @SerialName("nsis")
  Nsis,
  @SerialName("toolbox_wpf")
  ToolboxWpf,
  @SerialName("electron_builder_nsis")
  ElectronBuilderNsis,
  @SerialName("app_image")
  AppImage,
  Unknown,
}
