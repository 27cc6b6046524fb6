/*
 * Registers a linear layout for its StateHandler's events while it is attached to a window, and
 * unregisters it on detach. It does this through two hooks that subclasses may override and that
 * tolerate a null handler.
 */
package ly.img.android.pesdk.backend.views.abstracts

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/** A [LinearLayout] inflated in a [StateHandler], registered for its events while attached to a window. */
abstract class ImgLyUILinearContainer(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
        LinearLayout(context, attrs, defStyleAttr) {
    /**
     * The view must be inflated in a StateHandler context; any other context throws
     * ClassCastException here.
     */
    protected val stateHandler = context as StateHandler
    protected val uiDensity = resources.displayMetrics.density

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        onAttachedToUI(stateHandler)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        onDetachedFromUI(stateHandler)
    }

    protected open fun onAttachedToUI(stateHandler: StateHandler?) {
        stateHandler?.registerListener(this)
    }

    protected open fun onDetachedFromUI(stateHandler: StateHandler?) {
        stateHandler?.unregisterListener(this)
    }
}
