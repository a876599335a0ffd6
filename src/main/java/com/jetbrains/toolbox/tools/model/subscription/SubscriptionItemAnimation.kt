package com.jetbrains.toolbox.tools.model.subscription

/**
 * Interface representing an animation to be applied during a transition (e.g., hover or focus)
 * from 0% to 100% progress.
 */
interface SubscriptionItemAnimation {
  /**
   * Defines a range of values to interpolate between, from [from] to [to].
   *
   * Typically used for values like opacity, angle, or offset.
   *
   * @property from The starting value of the animation (at 0% progress).
   * @property to The ending value of the animation (at 100% progress).
   */
  data class AnimationRange<T>(val from: T, val to: T)

  /**
   * Animation applied to the opacity of the target during the transition.
   * Interpolates from [opacity.from] to [opacity.to].
   */
  val opacity: AnimationRange<Float>

  /**
   * Represents a rotation animation in 2D.
   * Interpolates from [angle.from] to [angle.to].
   */
  interface Rotate : SubscriptionItemAnimation {
    /**
     * Interpolated over the same 0% to 100% progress as [opacity], so rotation and fading advance
     * together during one transition.
     */
    val angle: AnimationRange<Float>
  }

  /**
   * Represents a shifting animation in 2D.
   * Interpolates from ([offsetX.from], [offsetY.from]) to ([offsetX.to], [offsetY.to]).
   */
  interface Shift : SubscriptionItemAnimation {
    /**
     * The axes have separate ranges. Giving equal from and to values on one axis keeps the shift
     * to the other axis only.
     */
    val offsetX: AnimationRange<Float>

    val offsetY: AnimationRange<Float>
  }
}
