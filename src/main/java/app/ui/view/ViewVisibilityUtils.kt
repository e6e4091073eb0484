/*
 * View extensions for resource lookup, visibility and running code once after layout. setVisible
 * hides a view with GONE, which frees its layout space, while setInvisible uses INVISIBLE, which
 * keeps that space.
 */
package app.ui.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

fun View.getColor(@ColorRes resId: Int) = ContextCompat.getColor(context, resId)

fun View.getDrawable(@DrawableRes resId: Int): Drawable? = ContextCompat.getDrawable(context, resId)

fun View.getLayoutInflater() = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

/**
 * True only for VISIBLE; both INVISIBLE and GONE count as not visible.
 */
val View.isVisible: Boolean
    get() = visibility == View.VISIBLE

fun View.doOnGlobalLayout(task: () -> Unit) {
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // The listener removes itself before running the task, so the task runs on the first
            // global layout only.
            viewTreeObserver.removeOnGlobalLayoutListener(this)
            task.invoke()
        }
    })
}

/**
 * Set visibility status of view.
 * */
fun View.setVisible(state: Boolean) {
    this.visibility = when (state) {
        true -> View.VISIBLE
        false -> View.GONE
    }
}

fun View.setInvisible(state: Boolean) {
    this.visibility = when (state) {
        true -> View.VISIBLE
        false -> View.INVISIBLE
    }
}
