/*
 * Forwards each emitted UI region to the statistics manager, which makes one report per emission.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.i18n.UIRegion
import kotlinx.coroutines.flow.FlowCollector

internal class UiRegionCollector(
  private val statisticsManager: StatisticsManagerImpl
) : FlowCollector<UIRegion> {
  override suspend fun emit(value: UIRegion) {
    statisticsManager.reportRegion(value)
  }
}
