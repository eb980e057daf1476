package com.sollavo.v2.utils

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sollavo.testing.TestEnv
import com.sollavo.v2.activities.SplashActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Test helpers: the app started as a user starts it, and finding views by their text. */
object AppStart {

    /** Launches SplashActivity against the server replacement and opens the home screen it starts. */
    fun home(): ActivityController<out Activity> {
        TestEnv.startServer()
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        var intent: Intent? = null
        TestEnv.await { shadowOf(app).nextStartedActivity?.also { intent = it } != null }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent!!.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup()
    }

    /** The first shown view under [root] whose text starts with [text]. */
    fun findText(root: View, text: String): TextView? {
        if (root.visibility != View.VISIBLE) return null
        if (root is TextView && root.text.toString().startsWith(text)) return root
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) findText(root.getChildAt(i), text)?.let { return it }
        }
        return null
    }
}
