package cu.pedritotech.smsc

import android.telephony.SmsManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSmsManager

/** The phone's refusals, as Robolectric's own SmsManager gives them (its own JVM, see pom.xml). */
@RunWith(RobolectricTestRunner::class)
class SystemRefusalTest {
    @Test
    fun aReadRefusedForPermissionShowsNotAvailable() {
        holdRole()
        Shadow.extract<ShadowSmsManager>(SmsManager.getDefault()).setSmscAddressPermission(false)
        assertEquals("No disponible", Start.launch().get().text(R.id.tvCurrent))
    }

    @Test
    fun aSaveTheSystemAnswersFalseSaysSo() {
        holdRole()
        val activity = Start.launch().get()
        save(activity, "+5352999999")
        assertEquals("No se pudo guardar (el sistema devolvió false).", activity.text(R.id.tvResult))
    }
}
