/*
 * Tests the activity started by the launcher entry, under Robolectric. They cover reading and
 * saving the message-centre address, which is allowed only while the SMS role is held, picking a
 * SIM, asking for the role and giving it back, the support links, and the declared
 * respond-via-message service. The helpers set the role, the active subscriptions and the typed
 * input before or after Start.launch(). Each test sets up its own state.
 */
package cu.pedritotech.smsc

import android.app.Activity
import android.app.Service
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import android.provider.Telephony.Sms.Intents
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.shadows.ShadowToast

/** One test a job, on the activity that the launcher entry starts; the phone stores through stubs/. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter, so each access fetches the current test's application rather than keeping one from
     * an earlier run.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Subscription ids come from sims(), so sms(1) is the first SIM named there and sms(2) the
     * second.
     */
    private fun sms(sub: Int) = SmsManager.getSmsManagerForSubscriptionId(sub)
    private fun holdRole() = shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
    /**
     * Ids are assigned from 1 in argument order. For example, sims("A", "B") gives id 1 named A
     * and id 2 named B, and these are the names the spinner lists.
     */
    private fun sims(vararg names: String) = shadowOf(app.getSystemService(SubscriptionManager::class.java))
        .setActiveSubscriptionInfos(*names.mapIndexed { i, name ->
            SubscriptionInfoBuilder.newBuilder().setId(i + 1).setDisplayName(name).buildSubscriptionInfo()
        }.toTypedArray())
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Goes through the same field and button a user would, so trimming and blank checks run as
     * they do on the device.
     */
    private fun Activity.save(typed: String) {
        findViewById<EditText>(R.id.etSmsc).setText(typed)
        click(R.id.btnSave)
    }

    /**
     * A stored address exists but the role is missing, so the dash shows instead of it. With a
     * single SIM the spinner is GONE.
     */
    @Test
    fun withoutTheRoleNothingIsReadNorSavedAndOneSimHidesTheChoice() {
        sims("Cubacel")
        sms(1).setSmscAddress("+5352000000")
        val activity = Start.launch().get()
        assertEquals("—", activity.text(R.id.tvCurrent))
        assertEquals("", activity.text(R.id.etSmsc))
        assertFalse(activity.findViewById<View>(R.id.btnSave).isEnabled)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.spSim).visibility)
    }

    @Test
    fun readsTheCentreIntoTheEmptyFieldOrSaysNotAvailable() {
        holdRole()
        sims("Cubacel")
        val controller = Start.launch()
        val activity = controller.get()
        // Nothing has been stored for subscription 1 yet, so the label falls back to this text.
        assertEquals("No disponible", activity.text(R.id.tvCurrent))
        sms(1).setSmscAddress("+5352000000")
        // The pause and resume cycle makes the activity read the centre again.
        controller.pause().resume()
        assertEquals("+5352000000", activity.text(R.id.tvCurrent))
        sms(1).setSmscAddress("+5352111111")
        controller.pause().resume()
        assertEquals("+5352111111", activity.text(R.id.tvCurrent))
        // The field kept the first value it received, which shows it is filled only while empty
        // and not on later reads.
        assertEquals("+5352000000", activity.text(R.id.etSmsc))
    }

    @Test
    fun savesTheTrimmedNumberAndRefusesABlankOne() {
        holdRole()
        sims("Cubacel")
        val activity = Start.launch().get()
        activity.save("  +5352999999 ")
        assertEquals("Guardado. El centro ahora es: +5352999999", activity.text(R.id.tvResult))
        assertEquals("+5352999999", activity.text(R.id.tvCurrent))
        activity.save("   ")
        assertEquals("Escribe el número del centro de mensajes.", activity.text(R.id.tvResult))
        // The blank attempt left the address stored by the earlier save in place.
        assertEquals("+5352999999", sms(1).smscAddress)
    }

    /**
     * Replaces the shadow registered for every run with Robolectric's own SmsManager shadow for
     * this test only, with its SMSC permission switched off.
     */
    @Test
    @Config(shadows = [ShadowSmsManager::class])
    fun showsTheSystemsRefusals() {
        holdRole()
        sims("Cubacel")
        Shadow.extract<ShadowSmsManager>(sms(1)).setSmscAddressPermission(false)
        val activity = Start.launch().get()
        assertEquals("No disponible", activity.text(R.id.tvCurrent))
        activity.save("+5352999999")
        assertEquals("No se pudo guardar (el sistema devolvió false).", activity.text(R.id.tvResult))
    }

    @Test
    fun theChosenSimIsReadAndSavedAndKeptOnResume() {
        holdRole()
        sims("Cubacel", "Otra")
        sms(2).setSmscAddress("+5352222222")
        val controller = Start.launch()
        val activity = controller.get()
        val spinner = activity.findViewById<Spinner>(R.id.spSim)
        // Spinner entries follow subscription order and show the display names.
        assertEquals(listOf("Cubacel", "Otra"), List(spinner.count) { spinner.getItemAtPosition(it).toString() })
        spinner.setSelection(1)
        // Lets the posted selection callback run before the label is checked.
        shadowOf(activity.mainLooper).idle()
        assertEquals("+5352222222", activity.text(R.id.tvCurrent))
        activity.save("+5352333333")
        assertEquals("+5352333333", sms(2).smscAddress)
        // Only the chosen subscription was written. Subscription 1 never received an address, so
        // it reads null.
        assertNull(sms(1).smscAddress)
        controller.pause().resume()
        // The selection survives pause and resume instead of resetting to the first SIM.
        assertEquals(1, spinner.selectedItemPosition)
        assertEquals("+5352333333", activity.text(R.id.tvCurrent))
    }

    @Test
    fun asksForTheRoleAndRefreshesWhenItComesBack() {
        sims("Cubacel")
        sms(1).setSmscAddress("+5352000000")
        val activity = Start.launch().get()
        activity.click(R.id.btnMakeDefault)
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.action)
        // The role is granted before the result is delivered, so the refresh that follows finds it
        // held.
        holdRole()
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
        assertTrue(activity.findViewById<View>(R.id.btnSave).isEnabled)
        assertEquals("+5352000000", activity.text(R.id.tvCurrent))
    }

    @Test
    fun givesTheRoleBackOrOpensTheDefaultAppsSettings() {
        val activity = Start.launch().get()
        activity.click(R.id.btnRestore)
        val change = shadowOf(activity).nextStartedActivity
        assertEquals(Intents.ACTION_CHANGE_DEFAULT, change.action)
        assertEquals("com.google.android.apps.messaging", change.getStringExtra(Intents.EXTRA_PACKAGE_NAME))
        // From here on, only intents that some activity resolves can start. The change-default
        // intent has no resolver, so the second click must fall back to the settings screen
        // registered below.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "settings"; name = "Apps" } })
        activity.click(R.id.btnRestore)
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun opensTheFourSupportLinksOrToastsWhenNothingCan() {
        val activity = Start.launch().get()
        val opened = listOf(R.id.supportWebsite, R.id.supportEmail, R.id.supportTelegram, R.id.supportWhatsapp)
            .map { activity.click(it); shadowOf(activity).nextStartedActivity }
        assertEquals(List(4) { Intent.ACTION_VIEW }, opened.map { it.action })
        // The subject's space is percent-encoded as %20.
        assertEquals("mailto:soporte@mail.example?subject=Soporte%20Centro%20SMS", opened[1].dataString)
        // With activity checks on and nothing resolving ACTION_VIEW, the click cannot open
        // anything, so a toast is shown instead.
        shadowOf(app).checkActivities(true)
        activity.click(R.id.supportWebsite)
        assertEquals("No se pudo abrir el enlace.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun respondViaMessageServiceIsDeclaredAndStaysEmpty() {
        val found = app.packageManager.queryIntentServices(
            Intent("android.intent.action.RESPOND_VIA_MESSAGE", Uri.parse("smsto:5352000000")), 0).single().serviceInfo
        assertEquals(RespondViaMessageService::class.java.name, found.name)
        assertEquals("android.permission.SEND_RESPOND_VIA_MESSAGE", found.permission)
        val service = Robolectric.buildService(RespondViaMessageService::class.java).create().get()
        assertNull(service.onBind(Intent()))
        // Passing a null intent with startId 1 must still return START_NOT_STICKY.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1))
    }
}
