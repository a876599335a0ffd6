/*
 * Presents one license agreement for a tool. It exposes the agreement's HTML, and accepting or
 * declining closes the license modal, with accepting recording the agreement first.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.feed.LicenseAgreement
import com.jetbrains.toolbox.tools.LicenseAgreementManager

class LicenseAgreementViewModel(
  private val licenseAgreement: LicenseAgreement,
  val toolName: String,
  private val licenseAgreementManager: LicenseAgreementManager,
  private val uiGlobalState: UIGlobalState
) {

  val htmlText: String
    get() = licenseAgreement.fullHtml

  fun decline() {
    // Only a LicenseAgreement modal is reset to Normal. Any other state passes through unchanged,
    // so a late call cannot close some other modal.
    uiGlobalState.updateState { previous ->
      if (previous is UIModalState.LicenseAgreement) UIModalState.Normal
      else previous
    }
  }

  fun accept() {
    licenseAgreementManager.acceptLicenseAgreement(licenseAgreement)
    uiGlobalState.updateState { previous ->
      if (previous is UIModalState.LicenseAgreement) UIModalState.Normal
      else previous
    }
  }
}
