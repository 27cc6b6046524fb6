/*
 * An animator listener that gives every listed view a hardware layer when the animation starts and
 * sets its layer type back to none when it ends.
 */
package ly.img.android.pesdk.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

/** Gives [views] a hardware layer while the animation runs. */
class SetHardwareAnimatedViews(private vararg val views: View) : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator) = setLayerType(View.LAYER_TYPE_HARDWARE)

    override fun onAnimationEnd(animation: Animator) = setLayerType(View.LAYER_TYPE_NONE)

    private fun setLayerType(type: Int) = views.forEach { it.setLayerType(type, null) }
}
