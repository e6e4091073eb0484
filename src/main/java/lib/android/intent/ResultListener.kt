package lib.android.intent

import android.content.Intent

/** Receives the result Intent of a screen opened for a result. */
fun interface ResultListener {
    fun onResult(data: Intent)
}
