package lib.android.ui.view.util

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import app.ui.view.doOnGlobalLayout
import app.ui.view.getColor as viewColor
import app.ui.view.getDrawable as viewDrawable
import app.ui.view.getLayoutInflater as viewLayoutInflater
import app.ui.view.isVisible as viewIsVisible
import app.ui.view.setInvisible
import app.ui.view.setVisible as viewSetVisible

/**
 * Static entry points (callable from Java and Kotlin) for the view extension functions in
 * app/ui/view/ViewVisibilityUtils.kt.
 */
object ViewVisibilityUtils {
    /** true shows the view, false makes it GONE. */
    @JvmStatic
    fun setVisible(view: View, visible: Boolean) = view.viewSetVisible(visible)

    /** true shows the view, false makes it INVISIBLE (keeps its layout space). */
    @JvmStatic
    fun setVisibleOrInvisible(view: View, visible: Boolean) = view.setInvisible(visible)

    @JvmStatic
    fun isVisible(view: View): Boolean = view.viewIsVisible

    @JvmStatic
    fun getLayoutInflater(view: View): LayoutInflater = view.viewLayoutInflater()

    @JvmStatic
    fun getInflater(view: View): LayoutInflater = view.viewLayoutInflater()

    @JvmStatic
    fun getColor(view: View, resId: Int): Int = view.viewColor(resId)

    @JvmStatic
    fun getDrawable(view: View, resId: Int): Drawable? = view.viewDrawable(resId)

    /** Runs [task] on the view's next global layout pass. */
    @JvmStatic
    fun doOnLayout(view: View, task: () -> Unit) = view.doOnGlobalLayout(task)

    @JvmStatic
    fun runWhenLaidOut(view: View, task: () -> Unit) = view.doOnGlobalLayout(task)
}
