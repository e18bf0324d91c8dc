/*
 * Helpers for the tests and the launcher: settle drives the main looper until no indeterminate
 * progress bar shows, and views and texts walk a view tree depth first.
 */
package fr.zentelin.personalfinance

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the app's background work is done: no loading bar shows. */
fun settle(activity: Activity) {
    // Gives up silently after ten seconds, so a stuck load shows as a later failed assertion.
    val end = System.currentTimeMillis() + 10_000
    do {
        shadowOf(Looper.getMainLooper()).idle()
        if (views(activity.window.decorView).none { it is ProgressBar && it.isIndeterminate && it.isShown }) return
        Thread.sleep(5)
    } while (System.currentTimeMillis() < end)
}

fun views(root: View): List<View> = listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

fun texts(root: View): List<String> = views(root).filter { it is TextView && it.isShown && it.text.isNotEmpty() }.map { (it as TextView).text.toString() }
