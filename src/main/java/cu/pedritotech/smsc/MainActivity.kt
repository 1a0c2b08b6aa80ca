/*
 * Lets the user view and change the SMS service center address for the chosen SIM, which the
 * platform only allows while this app holds the default SMS role. Each UI update goes through
 * refreshState. It reloads the active subscriptions, picks selectedSubId, then calls
 * readCurrentSmsc, which queries the address through currentSmsManager. refreshState runs on
 * create, on resume, when the role screen returns and after each save, so the save button and the
 * shown address follow the current role state.
 */
package cu.pedritotech.smsc

import android.annotation.SuppressLint
import android.app.role.RoleManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private lateinit var roleManager: RoleManager
    private lateinit var tvCurrent: TextView
    private lateinit var spSim: Spinner
    private lateinit var etSmsc: EditText
    private lateinit var btnSave: Button
    private lateinit var tvResult: TextView

    /**
     * Subscription ids in the same order as the spinner entries, so a spinner position maps
     * straight to an id.
     */
    private var subscriptionIds: List<Int> = emptyList()
    /**
     * Subscription whose SmsManager is used; while it stays invalid, currentSmsManager falls back
     * to the default manager.
     */
    private var selectedSubId: Int = SubscriptionManager.INVALID_SUBSCRIPTION_ID

    /**
     * Registered as a field initializer so it exists before the activity starts. Whichever intent
     * requestDefaultSms launches, the callback only refreshes state, since the role is read back
     * from RoleManager rather than from the result code.
     */
    private val roleRequest: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { refreshState() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        roleManager = getSystemService(RoleManager::class.java)
        tvCurrent = findViewById(R.id.tvCurrent)
        spSim = findViewById(R.id.spSim)
        etSmsc = findViewById(R.id.etSmsc)
        btnSave = findViewById(R.id.btnSave)
        tvResult = findViewById(R.id.tvResult)

        findViewById<Button>(R.id.btnMakeDefault).setOnClickListener { requestDefaultSms() }
        btnSave.setOnClickListener { saveSmsc() }
        findViewById<Button>(R.id.btnRestore).setOnClickListener { restoreGoogleMessages() }

        // Enlaces de soporte técnico
        findViewById<View>(R.id.supportWebsite).setOnClickListener {
            openUri("https://support.example")
        }
        findViewById<View>(R.id.supportEmail).setOnClickListener {
            openUri("mailto:soporte@mail.example?subject=" + Uri.encode("Soporte Centro SMS"))
        }
        findViewById<View>(R.id.supportTelegram).setOnClickListener {
            openUri("https://t.me/example_support")
        }
        findViewById<View>(R.id.supportWhatsapp).setOnClickListener {
            openUri("https://wa.me/0000000000")
        }

        spSim.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, v: View?, pos: Int, id: Long) {
                // A position beyond the known ids selects the invalid id, so reads go through the
                // default SmsManager.
                selectedSubId = subscriptionIds.getOrElse(pos) { SubscriptionManager.INVALID_SUBSCRIPTION_ID }
                readCurrentSmsc()
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        refreshState()
    }

    override fun onResume() {
        super.onResume()
        refreshState()
    }

    private val isDefaultSms: Boolean
        get() = roleManager.isRoleHeld(RoleManager.ROLE_SMS)

    private fun currentSmsManager(): SmsManager =
        if (selectedSubId != SubscriptionManager.INVALID_SUBSCRIPTION_ID)
            SmsManager.getSmsManagerForSubscriptionId(selectedSubId)
        else SmsManager.getDefault()

    @SuppressLint("MissingPermission")
    private fun refreshState() {
        // Saving is enabled only while the SMS role is held, the same condition readCurrentSmsc
        // checks.
        btnSave.isEnabled = isDefaultSms

        // Rellena el selector de SIM cuando hay varias activas.
        val subs: List<SubscriptionInfo> = try {
            // Without the phone-state permission this throws, and the screen then behaves as if no
            // SIM were active.
            SubscriptionManager.from(this).activeSubscriptionInfoList.orEmpty()
        } catch (_: SecurityException) { emptyList() }
        subscriptionIds = subs.map { it.subscriptionId }

        if (subs.size > 1) {
            spSim.visibility = View.VISIBLE
            // The adapter is rebuilt on each refresh, so its names follow the reloaded ids.
            val names = subs.map { it.displayName?.toString() ?: "SIM ${it.simSlotIndex + 1}" }
            spSim.adapter = ArrayAdapter(
                this, android.R.layout.simple_spinner_dropdown_item, names
            )
            // Keeps the user's earlier choice across refreshes while that SIM stays active; else
            // the first SIM is chosen.
            if (selectedSubId !in subscriptionIds) {
                selectedSubId = subscriptionIds.first()
            }
            spSim.setSelection(subscriptionIds.indexOf(selectedSubId))
        } else {
            spSim.visibility = View.GONE
            // With one SIM its id is used; with none, the invalid id is stored.
            selectedSubId = subscriptionIds.firstOrNull() ?: SubscriptionManager.INVALID_SUBSCRIPTION_ID
        }

        readCurrentSmsc()
    }

    /** Lee el centro actual (requiere permiso de SMS = app predeterminada). */
    private fun readCurrentSmsc() {
        // Without the role the address is not queried and a dash is shown.
        if (!isDefaultSms) {
            tvCurrent.text = "—"
            return
        }
        try {
            val current = currentSmsManager().smscAddress
            tvCurrent.text = current ?: "No disponible"
            // The field is prefilled only when empty, so a refresh does not overwrite what the
            // user is typing.
            if (etSmsc.text.isNullOrEmpty() && current != null) etSmsc.setText(current)
        } catch (_: SecurityException) {
            tvCurrent.text = "No disponible"
        }
    }

    private fun requestDefaultSms() {
        try {
            // The RoleManager request is tried first. Any exception falls back to the older
            // change-default intent, and both run through roleRequest so the screen refreshes on
            // return.
            val intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS)
            roleRequest.launch(intent)
        } catch (_: Exception) {
            try {
                val intent = Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT).apply {
                    putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName)
                }
                roleRequest.launch(intent)
            } catch (_: Exception) {
                Toast.makeText(this, "No se pudo abrir el cambio de app predeterminada.",
                    Toast.LENGTH_LONG).show()
            }
        }
    }

    /** Guarda el centro de mensajes (setSmscAddress solo funciona siendo predeterminada). */
    private fun saveSmsc() {
        val number = etSmsc.text.toString().trim()
        // Blank or whitespace-only input is rejected before SmsManager is touched.
        if (number.isEmpty()) {
            tvResult.text = "Escribe el número del centro de mensajes."
            return
        }
        try {
            val ok = currentSmsManager().setSmscAddress(number)
            // The address is read back to show what the system stored; if that read fails, the
            // typed number is shown instead.
            val after = try { currentSmsManager().smscAddress } catch (_: Exception) { null }
            tvResult.text = if (ok) "Guardado. El centro ahora es: ${after ?: number}"
                            else "No se pudo guardar (el sistema devolvió false)."
            refreshState()
        } catch (_: SecurityException) {
            tvResult.text = "Sin permiso: la app debe ser la predeterminada para cambiar el centro."
        }
    }

    private fun openUri(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            Toast.makeText(this, "No se pudo abrir el enlace.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Asks the system to make the named messaging package the default SMS app, which takes the
     * role away from this app. If no activity handles that intent, the default apps settings
     * screen opens instead.
     */
    private fun restoreGoogleMessages() {
        try {
            val intent = Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT).apply {
                putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, "com.google.android.apps.messaging")
            }
            startActivity(intent)
        } catch (_: Exception) {
            startActivity(Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS))
        }
    }
}
