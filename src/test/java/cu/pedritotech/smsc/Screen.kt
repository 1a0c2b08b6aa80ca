package cu.pedritotech.smsc

import android.app.Activity
import android.app.role.RoleManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowRoleManager

/** What the tests do on the phone and on the screen. */
val app get() = RuntimeEnvironment.getApplication()

fun holdRole() = Shadow.extract<ShadowRoleManager>(app.getSystemService(RoleManager::class.java))
    .addHeldRole(RoleManager.ROLE_SMS)

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun save(activity: Activity, typed: String) {
    activity.findViewById<EditText>(R.id.etSmsc).setText(typed)
    activity.findViewById<Button>(R.id.btnSave).performClick()
}
