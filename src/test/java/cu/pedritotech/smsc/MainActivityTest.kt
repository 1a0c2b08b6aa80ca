package cu.pedritotech.smsc

import android.app.Activity
import android.app.Service
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import android.provider.Telephony
import android.telephony.SmsManager
import android.view.View
import android.widget.Button
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.shadows.ShadowToast

/** Tests of each job; the phone stores SMSC addresses through the stand-in in stubs/. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSmscSmsManager::class])
class MainActivityTest {

    private fun activeSims(vararg names: String) = shadowOf(app.getSystemService(android.telephony.SubscriptionManager::class.java))
        .setActiveSubscriptionInfos(*names.mapIndexed { i, name ->
            SubscriptionInfoBuilder.newBuilder().setId(i + 1).setDisplayName(name).buildSubscriptionInfo()
        }.toTypedArray())


    @Test
    fun startsWithoutRoleShowingDashAndNoSaveNorSimChoice() {
        activeSims("Cubacel")
        val activity = Start.launch().get()
        assertEquals("—", activity.text(R.id.tvCurrent))
        assertFalse(activity.findViewById<Button>(R.id.btnSave).isEnabled)
        assertEquals(View.GONE, activity.findViewById<Spinner>(R.id.spSim).visibility)
    }

    @Test
    fun readsTheCurrentCentreAndPrefillsTheField() {
        holdRole()
        SmsManager.getDefault().setSmscAddress("+5352000000")
        val activity = Start.launch().get()
        assertEquals("+5352000000", activity.text(R.id.tvCurrent))
        assertEquals("+5352000000", activity.text(R.id.etSmsc))

    }

    @Test
    fun savesTheTrimmedNumberAndRefusesABlankOne() {
        holdRole()
        val activity = Start.launch().get()
        save(activity, "  +5352999999 ")
        assertEquals("Guardado. El centro ahora es: +5352999999", activity.text(R.id.tvResult))
        assertEquals("+5352999999", SmsManager.getDefault().smscAddress)

        save(activity, "   ")
        assertEquals("Escribe el número del centro de mensajes.", activity.text(R.id.tvResult))
        assertEquals("+5352999999", SmsManager.getDefault().smscAddress)
    }

    @Test
    fun theChosenSimIsReadAndSavedAndKeptOnResume() {
        holdRole()
        activeSims("Cubacel", "Otra")
        SmsManager.getSmsManagerForSubscriptionId(2).setSmscAddress("+5352222222")
        val controller = Start.launch()
        val activity = controller.get()
        val spinner = activity.findViewById<Spinner>(R.id.spSim)
        assertEquals(listOf("Cubacel", "Otra"), List(spinner.adapter.count) { spinner.adapter.getItem(it).toString() })

        spinner.setSelection(1)
        shadowOf(activity.mainLooper).idle()
        assertEquals("+5352222222", activity.text(R.id.tvCurrent))
        save(activity, "+5352333333")
        assertEquals("+5352333333", SmsManager.getSmsManagerForSubscriptionId(2).smscAddress)
        assertNull(SmsManager.getSmsManagerForSubscriptionId(1).smscAddress)

        controller.pause().resume()
        assertEquals(1, spinner.selectedItemPosition)
        assertEquals("+5352333333", activity.text(R.id.tvCurrent))
    }

    @Test
    fun asksForTheRoleAndRefreshesWhenItComesBack() {
        SmsManager.getDefault().setSmscAddress("+5352000000")
        val activity = Start.launch().get()
        activity.findViewById<Button>(R.id.btnMakeDefault).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.action)

        holdRole()
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
        assertTrue(activity.findViewById<Button>(R.id.btnSave).isEnabled)
        assertEquals("+5352000000", activity.text(R.id.tvCurrent))
    }

    @Test
    fun givesTheRoleBackOrOpensTheDefaultAppsSettings() {
        val activity = Start.launch().get()
        activity.findViewById<Button>(R.id.btnRestore).performClick()
        val change = shadowOf(activity).nextStartedActivity
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, change.action)
        assertEquals("com.google.android.apps.messaging", change.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME))

        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Ajustes" } })
        activity.findViewById<Button>(R.id.btnRestore).performClick()
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun opensTheFourSupportLinksOrToastsWhenNothingCan() {
        val activity = Start.launch().get()
        val links = mapOf(
            R.id.supportWebsite to "https://support.example",
            R.id.supportEmail to "mailto:soporte@mail.example?subject=Soporte%20Centro%20SMS",
            R.id.supportTelegram to "https://t.me/example_support",
            R.id.supportWhatsapp to "https://wa.me/0000000000",
        )
        for ((id, uri) in links) {
            activity.findViewById<View>(id).performClick()
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(Uri.parse(uri), opened.data)
        }

        shadowOf(app).checkActivities(true)
        activity.findViewById<View>(R.id.supportWebsite).performClick()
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
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1))
    }
}
