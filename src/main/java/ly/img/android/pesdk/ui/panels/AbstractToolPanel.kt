package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import ly.img.android.Feature
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/** A tool's panel: its layout, attached into a parent view with an animation and detached again. */
abstract class AbstractToolPanel(private val stateHandler: StateHandler) {
    private var panelView: View? = null

    /** The settings whose changes the editor records in the undo history for this panel. */
    abstract fun getHistorySettings(): Array<Class<out Settings<*>>>

    abstract fun getLayoutResource(): Int

    abstract fun feature(): Feature

    open fun onAttached(context: Context, panelView: View) {}

    abstract fun onDetached()

    abstract fun createShowAnimator(panelView: View): Animator

    abstract fun createExitAnimator(panelView: View): Animator

    /** Inflates the layout in the [StateHandler] into [parent], registers the panel for its events and shows it. */
    fun attach(parent: ViewGroup) {
        val view = LayoutInflater.from(stateHandler).cloneInContext(stateHandler).inflate(getLayoutResource(), parent, false)
        panelView = view
        parent.addView(view)
        onAttached(stateHandler, view)
        stateHandler.registerListener(this)
        createShowAnimator(view).start()
    }

    /** Unregisters the panel and runs the exit animation, then removes the view. */
    fun detach() {
        val view = panelView ?: return
        panelView = null
        stateHandler.unregisterListener(this)
        createExitAnimator(view).apply {
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    (view.parent as ViewGroup).removeView(view)
                    onDetached()
                }
            })
        }.start()
    }
}
