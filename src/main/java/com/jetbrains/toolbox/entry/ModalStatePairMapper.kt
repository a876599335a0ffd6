package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.UIModalState

/**
 * The first element of the previous pair is discarded; only its second survives.
 */
internal class ModalStatePairMapper {
    // Shifts the window: the last state becomes the previous one, paired with the new state.
    suspend operator fun invoke(previous: Pair<UIModalState, UIModalState>, newValue: UIModalState): Pair<UIModalState, UIModalState> =
        previous.second to newValue
}
