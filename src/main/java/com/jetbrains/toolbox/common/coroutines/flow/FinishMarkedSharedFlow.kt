package com.jetbrains.toolbox.common.coroutines.flow

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.transformWhile

/**
 * a shared flow that emit typed elements marked end-of-stream.
 */
class FinishMarkedSharedFlow<T>(replay: Int) {

  /**
   * With SUSPEND, onNext and onFinish wait while a subscriber has not yet taken enough buffered
   * elements.
   */
  private val innerSharedFlow: MutableSharedFlow<Element<T>> =
    MutableSharedFlow(replay = replay, onBufferOverflow = BufferOverflow.SUSPEND)

  /**
   * Push the next element.
   */
  suspend fun onNext(value: T) {
    innerSharedFlow.emit(Element.Next(value))
  }

  /**
   * Finish the stream in the normal case.
   */
  suspend fun onFinish() {
    innerSharedFlow.emit(Element.End)
  }

  /**
   * Get the [Flow] that emits the healthy elements pushed with [onNext] since [FinishMarkedSharedFlow] is shared and
   * the [onFinish] was not called yet.
   */
  fun getFlow(): Flow<T> = innerSharedFlow.transformWhile {
    // transformWhile ends each collection at the first End, so collectors of getFlow complete
    // after onFinish.
    if (it is Element.Next<T>) {
      emit(it.value)
      true
    }
    else {
      // End itself is never passed downstream; only Next values reach collectors.
      false
    }
  }

  /**
   * The marked boundaries:
   * * [Element.Next] as the healthy emitted element
   * * [Element.End] meaning the stream is finished normally
   */
  sealed interface Element<out T> {

    class Next<T>(val value: T) : Element<T>

    data object End : Element<Nothing>
  }
}
