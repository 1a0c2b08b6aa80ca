/*
 * Stand-in for the phone's SmsManager.setSmscAddress, which Robolectric (the host here) answers
 * false: a Robolectric shadow of SmsManager, registered for every run in robolectric.properties,
 * that keeps the address handed to each SmsManager instance, returns true, and gives it back from
 * getSmscAddress (null when none was stored).
 */
package cu.pedritotech.smsc

import android.telephony.SmsManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SmsManager::class)
class ShadowSmscSmsManager {
    private var address: String? = null

    @Implementation
    fun setSmscAddress(smsc: String): Boolean {
        address = smsc
        return true
    }

    @Implementation
    fun getSmscAddress(): String? = address
}
