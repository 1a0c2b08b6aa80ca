/*
 * Provides an empty service that refuses binding and, once started, asks the system not to restart
 * it.
 */
package cu.pedritotech.smsc

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Servicio vacío: no guarda ni procesa mensajes.
 */
class RespondViaMessageService : Service() {
    override fun onBind(intent: Intent): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return START_NOT_STICKY
    }
}
