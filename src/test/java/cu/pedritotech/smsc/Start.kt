/* Starts the app under Robolectric, its host here, and prints its screen: mvn -q test -Dtest=Start */
package cu.pedritotech.smsc

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/**
 * Run as a test so that Robolectric hosts the activity. It prints the title, the action bar class,
 * and each top-level view with its visible state.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = launch().get()
        println("${activity.title} (${activity.supportActionBar?.javaClass?.simpleName})")
        // The first child of the content frame is the inflated layout root. The cast fails if that
        // root is not a ViewGroup.
        val layout = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        for (i in 0 until layout.childCount) {
            val view = layout.getChildAt(i)
            // Views that are not text views print no text. Hidden and disabled views get Spanish
            // tags.
            println(activity.resources.getResourceEntryName(view.id) + ": " + ((view as? TextView)?.text ?: "") +
                (if (view.visibility != View.VISIBLE) " [oculto]" else "") +
                (if (!view.isEnabled) " [desactivado]" else ""))
        }
    }

    companion object {
        /** Launches the activity of the launcher entry, as the phone's launcher does. */
        fun launch(): ActivityController<out MainActivity> {
            val app = RuntimeEnvironment.getApplication()
            // Fails with a NullPointerException if the manifest has no launcher entry.
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            // asSubclass throws if the launcher class is not MainActivity or a subclass, which
            // lets the tests type it as MainActivity.
            val activity = Class.forName(intent.component!!.className).asSubclass(MainActivity::class.java)
            // setup() drives the activity through create, start and resume until it is visible, so
            // its views are populated before any checks.
            return Robolectric.buildActivity(activity, intent).setup()
        }
    }
}
